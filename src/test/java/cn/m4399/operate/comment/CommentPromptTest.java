/*
 * Runs the comment prompt end to end under Robolectric. It signs a player in through the login
 * page with a handed-in server answer and dismisses the dialog the login leaves up. Then it asks
 * the comment manager for its prompt, waits until the prompt is showing, and clicks its close
 * view; the test passes when that same dialog is no longer showing.
 */
package cn.m4399.operate.comment;

import static org.junit.Assert.assertFalse;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

/**
 * The comment prompt: shown on demand for a player who has not commented, closed by its button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentPromptTest {
    /**
     * True only when the newest dialog is a showing CommentDialog, so an older dialog left open
     * does not end the wait.
     */
    private static boolean commentDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof CommentDialog && dialog.isShowing();
    }

    @Test
    public void showCommentShowsThePromptAndItsCloseButtonClosesIt() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> results = new ArrayList<>();
        AccountLauncher.startLogin(activity, 10, results::add);
        Sdk.handInLoginResult(Sdk.agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:alice\"}");
        await(() -> !results.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        ActivityTracker.getInstance().commentManager.showComment(activity);
        await(CommentPromptTest::commentDialogShown);
        // Read again after the wait, so this is the prompt the wait found showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ResUtils.id("m4399_ope_id_iv_close")).performClick();
        assertFalse(dialog.isShowing());
    }
}
