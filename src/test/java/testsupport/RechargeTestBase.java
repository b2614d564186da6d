/*
 * Shared fixture for recharge tests. login() creates the game activity once and signs in,
 * recharge() calls the SDK with a listener that appends "success code" strings to results, and
 * openPayPage() builds the pay activity from the intent the SDK started. results and the private
 * heard index form a queue: awaitResult() waits for an entry past heard and consumes it, so each
 * answer is read once and in order. The helpers find views by id name and tap list items by the
 * start of their text, polling through await so the main looper keeps running.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.m4399.operate.Order;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The recharge tests' common part: the SDK started with a player logged in, a recharge as the
 * game asks for it, its pay page, and what the game's listener heard ("true 0", "false 5"...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class RechargeTestBase {
    /**
     * Filled by the listener, possibly over several recharges in one test, and read in order
     * through awaitResult.
     */
    protected final List<String> results = new ArrayList<>();
    protected Activity activity;
    /** The pay page opened last. */
    protected ActivityController<RechargeActivity> pageController;
    /**
     * Index of the next unread entry in results.
     */
    private int heard;

    /** Starts the SDK and logs the player in with the login page's ticket. */
    protected void login(String user) throws Exception {
        // The activity is kept across logins, so later recharges and pay pages use the same one.
        if (activity == null) {
            activity = Sdk.start();
        }
        List<AlResult<UserModel>> logins = new ArrayList<>();
        Sdk.login(activity, user, logins);
        await(() -> !logins.isEmpty());
        // Only the latest dialog is dismissed, whichever dialog it is.
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null) {
            notice.dismiss();
        }
    }

    /** The game's recharge call; the listener's answers go to results. */
    protected void recharge(int money, String mark) {
        // The listener's answer becomes e.g. "true 0" for success true with code 0.
        RechargeManager.getInstance().recharge(activity, new Order(money, mark),
                (success, code, message) -> results.add(success + " " + code));
    }

    /** Waits for the game's listener to hear the recharge's end; the next answer not yet read. */
    protected String awaitResult() throws Exception {
        await(() -> results.size() > heard);
        // Post-increment returns the entry at heard and then moves past it; e.g. with results
        // [true 0, false 5] and heard 0, two calls give "true 0" and then "false 5".
        return results.get(heard++);
    }

    /** Recharges and opens the pay page the SDK starts. */
    protected RechargeActivity openPayPage(int money, String mark) throws Exception {
        recharge(money, mark);
        // peek leaves the intent queued and the next line removes it, so a later openPayPage waits
        // for a new start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Kept so a test can drive the page's later lifecycle through the controller.
        pageController = Robolectric.buildActivity(RechargeActivity.class, next).setup();
        return pageController.get();
    }

    /** Lets the clock run past the pay page's start watchdog (2 s) before the next recharge. */
    protected static void passLaunchWatchdog() {
        // Three seconds of fake clock, one more than the watchdog's, runs anything it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    protected static <T extends View> T view(Activity page, String idName) {
        return page.findViewById(ResUtils.id(idName));
    }

    /** The texts the page shows. */
    protected static List<String> texts(Activity page) {
        return Views.texts(page.getWindow().getDecorView());
    }

    /** Taps the channel of this name in the pay page's list. */
    protected static void selectChannel(Activity page, String name) throws Exception {
        tapItem(view(page, "m4399_ope_pay_channel_list"), name);
    }

    /** Taps the list's item whose texts start with this one, once the list shows it. */
    protected static void tapItem(ListView list, String text) throws Exception {
        // Waiting first gives the list time to lay out its rows on the main looper; the row is
        // looked up again because the lambda's result is not kept.
        await(() -> item(list, text) != null);
        View item = item(list, text);
        // performItemClick takes the row's adapter position from getPositionForView, which differs
        // from the child index once the list has scrolled.
        list.performItemClick(item, list.getPositionForView(item), 0);
    }

    private static View item(ListView list, String text) {
        // Only rows currently laid out as children are searched, and the first row with any text
        // starting with the prefix wins; e.g. the prefix "Card" matches a row showing "Card pay".
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String shown : Views.texts(list.getChildAt(i))) {
                if (shown.startsWith(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }
}
