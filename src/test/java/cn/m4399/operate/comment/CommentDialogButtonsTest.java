package cn.m4399.operate.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testsupport.Apps;
import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The rating prompt's buttons: "comment" offers the game box's download when it is absent, else
 * opens the game's comment tab in the game box; back from
 * a game box that reports comments (6.7.0.0 on) the server is asked, and a player who did not
 * comment is told so with the prompt still open; back from an older game box the comment counts
 * and the prompt closes. The automatic prompt still comes after it; its "don't prompt" keeps it
 * away for the rest of the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentDialogButtonsTest {
    /**
     * Found by its top button and counted only while showing, so a closed prompt reads as null.
     */
    private static Dialog prompt() {
        Dialog dialog = Dialogs.withView("m4399_ope_id_btn_top");
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void passSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps "comment", comes back from the game box and returns the page that opened it. */
    private static Activity commentInGameBox(Activity game, Dialog prompt) {
        Dialogs.tap(prompt, "m4399_ope_id_btn_top");
        // The page is built from the intent the prompt's tap started on the game activity, so
        // OperateActivity runs its own setup and starts the game box for a result.
        Activity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        // The asserts fix the intent the game box receives: its router path, game id 140001 and
        // tab index 3. The intent is then handed back with RESULT_OK and no data, as the game box
        // returning would.
        Intent box = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("gamedetail/activity", box.getStringExtra("routerUrl"));
        assertEquals(140001, box.getIntExtra("game_id", 0));
        assertEquals(3, box.getIntExtra("com.m4399.gamecenter.tab.current.item", 0));
        shadowOf(page).receiveResult(box, Activity.RESULT_OK, null);
        return page;
    }

    @Test
    public void commentInTheGameBoxAndDontPrompt() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "alice");
        ActivityTracker.getInstance().commentManager.showComment(game);
        await(() -> prompt() != null);
        Dialog prompt = prompt();
        assertEquals("去评价", Dialogs.text(prompt, "m4399_ope_id_btn_top"));
        assertEquals("不再提示", Dialogs.text(prompt, "m4399_ope_id_btn_negative"));
        Dialogs.tap(prompt, "m4399_ope_id_btn_top");
        // The page is built but not kept; with no game box installed, it is expected only to show
        // the download dialog.
        Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        Dialogs.awaitShown("m4399_id_tv_positive", "下载").dismiss();
        assertTrue(prompt.isShowing());

        Apps.installGameBox("6.7.0.0");
        Activity page = commentInGameBox(game, prompt);
        await(() -> "还没有评价哦".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prompt.isShowing());
        // The page finishes after its result, even though the prompt stays open.
        assertTrue(page.isFinishing());

        Apps.installGameBox("6.6.0");
        commentInGameBox(game, prompt);
        assertEquals("感谢您的评价", ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isShowing());

        // Closed, the prompt on demand leaves the automatic prompt to come a cycle later.
        ActivityTracker.getInstance().commentManager.autoPrompt();
        await(() -> {
            passSeconds(1);
            return prompt() != null;
        });
        Dialog auto = prompt();
        Dialogs.tap(auto, "m4399_ope_id_btn_negative");
        assertFalse(auto.isShowing());
        ActivityTracker.getInstance().commentManager.autoPrompt();
        // A prompt would come a cycle (30 s) after the settings; the clock moves on twice that.
        for (int second = 0; second < 60; second++) {
            passSeconds(1);
            // Short real sleeps give other threads time to deliver the settings each second, so a
            // prompt would not be missed for lack of them.
            Thread.sleep(50);
        }
        assertNull(prompt());
    }
}
