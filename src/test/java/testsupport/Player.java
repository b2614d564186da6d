/*
 * Player-level steps built on Sdk. signIn logs in and then advances the main looper's clock one
 * second, and aliceOnTheGame starts the SDK before signing in. page and performAction reach a
 * dialog's web view and call its script bridge by reflection.
 */
package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

/**
 * A player signed in on the game's screen (the web login, the notice after it closed), and the
 * scripts of the SDK's pages he opens.
 */
public final class Player {
    private Player() {
    }

    /** Signs the account in on the game's activity; after a second the float ball is there. */
    public static void signIn(Activity game, String account) throws Exception {
        Sdk.login(game, account);
        // The one-second advance lets main-thread posts delayed after login run before the caller
        // continues.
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
        return Sdk.webView(dialog.getWindow());
    }

    /** What a page's script calls: opeNativeApi.performAction(json). */
    public static void performAction(Dialog dialog, String json) throws Exception {
        Object bridge = shadowOf(page(dialog)).getJavascriptInterface("opeNativeApi");
        assertNotNull("opeNativeApi", bridge);
        // getMethod needs a public method with one String parameter; idling afterwards runs
        // whatever the call posted to the main thread.
        bridge.getClass().getMethod("performAction", String.class).invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
