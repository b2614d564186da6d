package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A player signed in on the game's screen (the web login, the notice after it closed), and the
 * scripts of the SDK's pages he opens.
 */
public final class Player {
    private Player() {
    }

    /** Signs the account in on the game's activity; after a second the float ball is there. */
    public static void signIn(Activity game, String account) throws Exception {
        List<AlResult<UserModel>> results = new ArrayList<>();
        AccountLauncher.startLogin(game, 10, results::add);
        Sdk.handInLoginResult(Sdk.agreeAndOpenNextPage(game), "{\"code\":200,\"state\":\"ticket:" + account + "\"}");
        await(() -> !results.isEmpty());
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The game's activity with the SDK started and alice (uid 30001) signed in. */
    public static Activity aliceOnTheGame() throws Exception {
        Activity game = Sdk.start();
        signIn(game, "alice");
        return game;
    }

    /** The page shown in a dialog of the SDK (the user center, the vice panel). */
    public static WebView page(Dialog dialog) {
        return Views.find(dialog.getWindow().getDecorView(), WebView.class).get(0);
    }

    /** What a page's script calls: opeNativeApi.performAction(json). */
    public static void performAction(Dialog dialog, String json) throws Exception {
        Object bridge = shadowOf(page(dialog)).getJavascriptInterface("opeNativeApi");
        assertNotNull("opeNativeApi", bridge);
        bridge.getClass().getMethod("performAction", String.class).invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
