/*
 * Drives the pad purchase check page from a single-player init through every failing step to
 * purchase. The test changes the network, the installed game box version and the game box's
 * answers, and reads each step's title and action text as the player sees them. The init callback
 * must not fire until the purchase is confirmed, then fires once as the page finishes, and a
 * heartbeat carrying the returned uid reaches the server.
 */
package cn.m4399.operate.flavor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import testsupport.Dialogs;
import testsupport.StubServerProcess;

/**
 * The pad edition's purchase check, which the SDK opens at init for a game whose settings turn it
 * on, also when a single-player game starts: each step fails until the player mends it (network,
 * game box installed and recent enough, signed in and bought in the game box); once bought, the
 * game hears of the init and the purchase heartbeat starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PadPurchaseCheckTest {
    /**
     * This is the report url handed back in the final answer, so the heartbeat is expected to go
     * to it.
     */
    private static final String REPORT_URL = "https://m.api.example/openapiv2/pad-heartbeat.html";

    /**
     * The controller is kept so that helpers read the current page and the test can pause and
     * resume it.
     */
    private ActivityController<OperateActivity> page;
    /**
     * This counts how many times the init-finished callback has run; it must stay 0 until the
     * purchase is confirmed.
     */
    private int finished;

    @Test
    public void eachStepFailsUntilMendedThenTheGameStarts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        StubServerProcess.ensureRunning();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SingleGame.init(game, new OperateConfig.Builder(game).setGameKey("PAD_GAME_KEY").build(), () -> finished++);
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "用户协议和隐私政策"), "m4399_id_tv_positive");
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(0, finished);

        // The network is removed before setup, so the page's first check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertEquals("网络未连接 去设置", step(0));
        tapAction(0);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(page.get()).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what makes the page check the network again.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("网络已连接", step(0));
        assertEquals("未安装游戏盒 立即安装", step(1));

        // Version 3.0.0 is expected to count as too old.
        installGameBox("3.0.0", Intent.ACTION_PACKAGE_ADDED);
        assertEquals("游戏盒版本过低 立即升级", step(1));

        installGameBox("6.3.0.40", Intent.ACTION_PACKAGE_REPLACED);
        assertEquals("游戏盒已安装", step(1));
        // An answer with result 1 marks the game box as not logged in; the request also has to
        // name the game's package.
        Intent request = answerPaidCheck(1, null);
        assertEquals(game.getPackageName(), request.getStringExtra("game_package"));
        assertEquals("游戏盒未登录 立即登录", step(2));
        tapAction(2);
        Intent login = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", login.getAction());
        assertEquals("login", login.getStringExtra("routerUrl"));

        // Pausing and resuming makes the page ask again, which gives answerPaidCheck a new request
        // to answer; result 2 then means the game is not bought.
        page.pause().resume();
        answerPaidCheck(2, null);
        assertEquals("未购买本游戏 立即购买", step(2));
        tapAction(2);
        assertEquals("m4399://gameDetail?package=" + game.getPackageName(),
                shadowOf(page.get()).getNextStartedActivity().getDataString());
        assertEquals(0, finished);

        page.pause().resume();
        // The mark restricts the later search to requests made after this point.
        long mark = StubServerProcess.statsMark();
        // Result 3 means the game is bought, and the extras supply the heartbeat's target url and
        // uid.
        answerPaidCheck(3, new Intent().putExtra("report_url", REPORT_URL).putExtra("uid", "30001"));
        assertEquals("已购买本游戏", step(2));
        // Three seconds of looper time let the page's delayed finish and the init callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, finished);
        assertTrue(page.get().isFinishing());

        // The heartbeat is awaited on the server's request log; it must name uid 30001, duration=6
        // and the game's package under the key "packag".
        await(() -> StubServerProcess.statsSince(mark).stream()
                .anyMatch(line -> line.startsWith("/openapiv2/pad-heartbeat.html ") && line.contains("uid=30001")
                        && line.contains("duration=6") && line.contains("packag=" + game.getPackageName())));
    }

    /** The game box answers the purchase check it was asked for; returns the request. */
    private Intent answerPaidCheck(int result, Intent data) {
        // getNextStartedActivityForResult consumes the request and returns null when none was
        // started, so each call needs a fresh check from the page.
        Intent request = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID", request.getAction());
        // The result code is always in the "result" extra; data supplies extra fields when given,
        // and a null data becomes an empty Intent.
        shadowOf(page.get()).receiveResult(request, Activity.RESULT_OK,
                (data == null ? new Intent() : data).putExtra("result", result));
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /**
     * Installs a game box package with the given version name in the shadow package manager, then
     * broadcasts action so the page notices the change.
     */
    private void installGameBox(String version, String action) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        broadcast(action);
    }

    /**
     * The broadcast is sent from the application context and the looper is idled so receivers have
     * run before the caller reads the page.
     */
    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A step as the player reads it: its title, then its action when one is offered. */
    private String step(int index) {
        View item = ((ViewGroup) page.get().findViewById(ResUtils.id("m4399_pad_id_ll_item"))).getChildAt(index);
        TextView action = item.findViewById(ResUtils.id("m4399_pad_tv_set_action"));
        String title = ((TextView) item.findViewById(ResUtils.id("m4399_pad_tv_title"))).getText().toString();
        return action.getVisibility() == View.VISIBLE ? title + " " + action.getText() : title;
    }

    /**
     * Clicks the action view of the step at index within the page's list of steps.
     */
    private void tapAction(int index) {
        View item = ((ViewGroup) page.get().findViewById(ResUtils.id("m4399_pad_id_ll_item"))).getChildAt(index);
        item.findViewById(ResUtils.id("m4399_pad_tv_set_action")).performClick();
    }
}
