/*
 * Signs kate and then judy in, lets a minute of main-looper time pass after each login, and checks
 * the banner each one gets. kate's "去游戏盒" banner must open a dialog offering "下载" and then leave
 * the windows. judy is signed in with WbCloudFaceVerifySdk set to fail, so her "去验证" banner must
 * end in the failure popup.
 */
package cn.m4399.operate.antiaddiction.anti;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.Views;

/**
 * The bubbles of the anti-addiction checks while playing (a minute after login, as the server
 * says): "去游戏盒" offers the game box's download; the face verification bubble's "去验证" runs
 * the face check, whose failure shows its popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiPlayTimeBubblesTest {

    /**
     * Waits for the login result and dismisses the notice dialog before moving the clock, so the
     * 60 seconds count from a finished login with nothing else on screen.
     */
    private void loginAndPlayAMinute(Activity activity, String username) throws Exception {
        List<AlResult<UserModel>> results = new ArrayList<>();
        Sdk.login(activity, username, results);
        await(() -> !results.isEmpty());
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    @Test
    public void theGameBoxBubbleAndTheFaceVerificationBubble() throws Exception {
        Activity activity = Sdk.start();
        loginAndPlayAMinute(activity, "kate");
        await(() -> Views.inWindows("m4399_ope_id_banner_action_positive", "去游戏盒") != null);
        Views.inWindows("m4399_ope_id_banner_action_positive", "去游戏盒").performClick();
        Dialogs.awaitShown("m4399_id_tv_positive", "下载").dismiss();
        await(() -> Views.inWindows("m4399_ope_id_banner_action_positive", "去游戏盒") == null);
        // Ends kate's session before judy's login, just as the logout checks in WebLoginTest
        // expect this call to do.
        AccountLauncher.setNeedAgree(false);

        WbCloudFaceVerifySdk.stubFailVerify = true;
        loginAndPlayAMinute(activity, "judy");
        await(() -> Views.inWindows("m4399_ope_id_banner_action_positive", "去验证") != null);
        Views.inWindows("m4399_ope_id_banner_action_positive", "去验证").performClick();
        Dialogs.awaitShown("m4399_id_tv_title", "人脸识别未通过");
    }
}
