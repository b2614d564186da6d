/*
 * Drives the SDK the way a game and its pages would, against the stub server. init() builds a
 * plain activity, sets the SDK config and registers a listener whose callbacks update the static
 * counters and initUser; start() then waits until the tracker's config carries the same key. A
 * login goes through AccountLauncher.startLogin. agreeAndOpenNextPage then taps the agreement if
 * it shows and builds the activity that was started, and handInLoginResult calls that page's
 * oauthCallback bridge with a ticket JSON. Bridges are called by reflection on onResult, and
 * postForm sends a synchronous request carrying the signed-in user's state.
 */
package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The operate SDK as a game starts it, and the player's part in its pages: the login page's
 * script handing in its result, the agreement tapped.
 */
public final class Sdk {
    /**
     * These counters are never reset here, so they add up over all tests in one JVM; a test should
     * compare values before and after.
     */
    public static int logouts;
    public static int initsFinished;
    public static int initsFailed;
    /** The user the last init handed the game. */
    public static User initUser;

    private Sdk() {
    }

    /** A game activity with the SDK initialised and the game's settings loaded. */
    public static Activity start() throws Exception {
        return start("YOUR_GAME_KEY");
    }

    /** The same for the game of this key (stubs/server/game.properties). */
    public static Activity start(String gameKey) throws Exception {
        Activity activity = init(gameKey);
        // Waits until the game's settings arrive, shown by the tracker's config carrying the
        // requested key.
        await(() -> gameKey.equals(ActivityTracker.getInstance().config().detail.appKey));
        return activity;
    }

    /** A game activity that has called the SDK's init with this key. */
    public static Activity init(String gameKey) throws Exception {
        // Starts the server even for a test that did not start it in a @BeforeClass.
        StubServerProcess.ensureRunning();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test activity gets portrait orientation.
        OperateConfig config = new OperateConfig.Builder(activity).setGameKey(gameKey)
                .setOrientation(Configuration.ORIENTATION_PORTRAIT).build();
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                initUser = user;
                if (success) {
                    initsFinished++;
                } else {
                    initsFailed++;
                }
            }

            @Override
            public void onSwitchUserAccountFinished(boolean success, User user) {
            }

            @Override
            public void onUserAccountLogout(boolean success) {
                logouts++;
            }
        });
        return activity;
    }

    /**
     * Signs the named player of the stand-in server in through the login page and closes the
     * notice shown after the login.
     */
    public static UserModel login(Activity activity, String name) throws Exception {
        List<AlResult<UserModel>> results = new ArrayList<>();
        login(activity, name, results);
        await(() -> !results.isEmpty());
        // Fails the test with the login's message when the first answer is not a success.
        assertTrue(results.get(0).message(), results.get(0).success());
        // Waits for a showing dialog whose title view shows the notice text and dismisses it, so
        // the returned user is signed in with no dialog over the game.
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();
        return results.get(0).data();
    }

    /** Agrees to the login agreement if the server sends it, then waits for the next page. */
    public static Activity agreeAndOpenNextPage(Activity activity) throws Exception {
        // Either a started page or the agreement dialog ends this wait; which one came first
        // decides whether a tap is needed.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || agreementShown());
        if (agreementShown()) {
            // The second wait below picks up the page started after this tap.
            Dialogs.tap(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        }
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Every page opened here is built as OperateActivity, whatever component the intent names.
        return Robolectric.buildActivity(OperateActivity.class, next).setup().get();
    }

    private static boolean agreementShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The agreement is recognised only by the text of its positive button, so a dialog with
        // other button text is not taken for it.
        return dialog != null && dialog.isShowing() && "同意".equals(Dialogs.text(dialog, "m4399_id_tv_positive"));
    }

    /** Starts a login as OperateApi.login does and hands in the player's ticket on the login page. */
    public static void login(Activity activity, String username, List<AlResult<UserModel>> results) throws Exception {
        // results::add collects each answer the login delivers, in order.
        AccountLauncher.startLogin(activity, 10, results::add);
        // The state is "ticket:" followed by the user name; e.g. alice gives
        // {"code":200,"state":"ticket:alice"}.
        handInLoginResult(agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:" + username + "\"}");
    }

    /** The SDK page the game activity started last, opened. */
    public static Activity openNextPage(Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The web view of a page or dialog window. */
    public static WebView webView(Window window) {
        // Takes the first visible WebView in the window's tree; get(0) throws when there is none.
        return Views.find(window.getDecorView(), WebView.class).get(0);
    }

    /** What the login page's script hands in: the oauth result as JSON. */
    public static void handInLoginResult(Activity page, String json) throws Exception {
        callBridge(webView(page.getWindow()), "oauthCallback", json);
    }

    /** A page's script calling onResult of the script bridge of this name. */
    public static void callBridge(WebView web, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        assertNotNull(name, bridge);
        // getDeclaredMethods with setAccessible finds onResult even when it is not public; the
        // first overload whose parameter count matches args is invoked.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals("onResult") && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no onResult in " + name);
    }

    /** A page's script posting a form to the game's server, as the signed-in player. */
    public static JSONObject postForm(String url, String... params) {
        NetworkRequest request = NetworkRequest.post().url(url)
                .addBodyParam("state", ActivityTracker.getInstance().getUser().state);
        // params are name, value pairs and must come in even number; e.g. ("a","1","b","2") adds
        // a=1 and b=2.
        for (int i = 0; i < params.length; i += 2) {
            request.addBodyParam(params[i], params[i + 1]);
        }
        // Runs on the calling thread and returns the JSON of the response's data.
        return request.executeSync(JsonResponse.class).data().getJson();
    }
}
