/*
 * Logs ivan in, which brings up the face verification popup, and walks it to a finished login. The
 * link opens the explanation dialog, whose positive button must lead back to the popup, still
 * showing. The popup's positive button then runs the face check, and confirming its success dialog
 * must let the login callback report success with code 16.
 */
package cn.m4399.operate.antiaddiction.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The face verification popup of the anti-addiction check after login: its link shows why
 * (new_popups) and that page's button goes back (pop_back); "开始验证" (face_detect) runs the face
 * check, whose success popup lets the login finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiFaceVerifyPopupTest {

    @Test
    public void theFaceCheckPassesAndTheLoginFinishes() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> results = new ArrayList<>();
        Sdk.login(activity, "ivan", results);
        Dialog popup = Dialogs.awaitShown("m4399_id_tv_title", "人脸识别验证");

        Dialogs.tap(popup, "m4399_ope_id_tv_link");
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "为什么要人脸识别？"), "m4399_id_tv_positive");
        // The check passes once the popup shows again after the explanation page closes; await
        // polls it instead of asserting only once.
        await(popup::isShowing);

        Dialogs.tap(popup, "m4399_id_tv_positive");
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "人脸识别成功"), "m4399_id_tv_positive");
        await(() -> !results.isEmpty());
        assertEquals(16, results.get(0).code());
        assertTrue(results.get(0).success());
    }
}
