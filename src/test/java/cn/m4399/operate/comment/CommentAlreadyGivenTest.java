/*
 * Signs bob in and asks commentManager for the prompt on demand. It expects the toast "您已评价过，感谢支持"
 * while no dialog holds the prompt's top button.
 */
package cn.m4399.operate.comment;

import static org.junit.Assert.assertNull;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.provider.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The prompt on demand for a player who already commented (bob, comment.commented): no prompt,
 * the server's thanks instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentAlreadyGivenTest {
    @Test
    public void playerWhoCommentedIsThankedInsteadOfPrompted() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "bob");
        ActivityTracker.getInstance().commentManager.showComment(game);
        await(() -> "您已评价过，感谢支持".equals(ShadowToast.getTextOfLatestToast()));
        // CommentDialogButtonsTest finds the prompt by m4399_ope_id_btn_top, so null here means no
        // dialog with that view was found.
        assertNull(Dialogs.withView("m4399_ope_id_btn_top"));
    }
}
