package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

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
    public static int logouts;

    private Sdk() {
    }

    /** A game activity with the SDK initialised and the game's settings loaded. */
    public static Activity start() throws Exception {
        StubServerProcess.ensureRunning();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateConfig config = new OperateConfig.Builder(activity).setGameKey("YOUR_GAME_KEY")
                .setOrientation(Configuration.ORIENTATION_PORTRAIT).build();
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean success, User user) {
            }

            @Override
            public void onUserAccountLogout(boolean success) {
                logouts++;
            }
        });
        await(() -> ActivityTracker.getInstance().config().box.gameId == 140001);
        return activity;
    }

    /**
     * Signs the named player of the stand-in server in through the login page and closes the
     * notice shown after the login.
     */
    public static UserModel login(Activity activity, String name) throws Exception {
        List<AlResult<UserModel>> results = new ArrayList<>();
        AccountLauncher.startLogin(activity, 10, results::add);
        handInLoginResult(agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:" + name + "\"}");
        await(() -> !results.isEmpty());
        assertTrue(results.get(0).message(), results.get(0).success());
        await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        return results.get(0).data();
    }

    /** Agrees to the login agreement if the server sends it, then waits for the next page. */
    public static Activity agreeAndOpenNextPage(Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || agreementShown());
        if (agreementShown()) {
            Dialogs.tap(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        }
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(OperateActivity.class, next).setup().get();
    }

    private static boolean agreementShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && "同意".equals(Dialogs.text(dialog, "m4399_id_tv_positive"));
    }

    /** What the login page's script hands in: the oauth result as JSON. */
    public static void handInLoginResult(Activity page, String json) throws Exception {
        callBridge(Views.find(page.getWindow().getDecorView(), WebView.class).get(0), "oauthCallback", json);
    }

    public static void callBridge(WebView web, String name, String json) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        assertNotNull(name, bridge);
        Method method = bridge.getClass().getDeclaredMethod("onResult", String.class);
        method.setAccessible(true);
        method.invoke(bridge, json);
    }
}
