/*
 * Signs alice in and moves the main looper's clock to follow the automatic prompt through three
 * showings. Each of the first two is dismissed with its "稍后再说" button. After each, the prompt must
 * stay away for 29 seconds and come back as a new dialog at the 30th. After the third is
 * dismissed, a minute and more passes with no prompt.
 */
package cn.m4399.operate.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The automatic rating prompt, which the player's sign-in starts (the game allows it, the player
 * has not commented): it shows a cycle (30 s, comment.cycle) after the settings arrive; "later"
 * brings it back a cycle later, until the daily limit (3, comment.times) is reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentAutoPromptTest {
    /**
     * The prompt is found by its positive button and counted only while showing, so a dismissed
     * prompt reads as null.
     */
    private static Dialog prompt() {
        Dialog dialog = Dialogs.withView("m4399_ope_id_btn_positive");
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void passSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void promptComesEachCycleUntilTheDailyLimit() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "alice");
        // The countdown starts once the status and the settings came back from the server.
        await(() -> {
            passSeconds(1);
            return prompt() != null;
        });

        for (int later = 1; later <= 2; later++) {
            Dialog shown = prompt();
            assertEquals("稍后再说", Dialogs.text(shown, "m4399_ope_id_btn_positive"));
            Dialogs.tap(shown, "m4399_ope_id_btn_positive");
            assertFalse(shown.isShowing());
            passSeconds(29);
            assertSame(null, prompt());
            passSeconds(1);
            // Compared with the dismissed dialog, so a stale reference cannot pass as the new
            // prompt.
            await(() -> prompt() != null && prompt() != shown);
        }

        Dialog third = prompt();
        Dialogs.tap(third, "m4399_ope_id_btn_positive");
        passSeconds(60);
        // The real sleep lets work on other threads finish before the last clock step runs.
        Thread.sleep(500);
        passSeconds(1);
        assertSame(null, prompt());
    }
}
