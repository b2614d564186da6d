/*
 * Four recharges through OperateApi, each met by the face popups the pay server asks for. For the
 * first player the check passes, and "继续支付" starts RechargeActivity; the test builds that page
 * from the intent and closes it, so the recharge ends as cancelled, "false 1". With the face check
 * failing, "暂不支付" ends the recharge with 11320 and keeps the login, while the verification popup's
 * negative button ends it with 11320 and logs out. The second player's intercept popup ends it
 * with 11323.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Dialog;
import android.content.Intent;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import testsupport.Dialogs;
import testsupport.RechargeTestBase;

/**
 * The face verification popups before a payment, as the pay server asks for them (pay-index codes
 * 11320 for leo, 11323 for mia in game.properties) when the game recharges through OperateApi: the
 * popup's face check passing lets the payment go on to the pay page; after a failed check "暂不支付"
 * (exit_popup) stops it; "退出游戏" stops it and logs out; the intercept popup's exit_popup stops it.
 */
public class FvDialogControllerTest extends RechargeTestBase {
    /** The game's recharge through OperateApi for the player signed in. */
    private void rechargeThroughApi(String mark) {
        // The signed-in user's state and uid go with the order, so the pay server ties it to that
        // player and to the popups set for them.
        UserModel user = ActivityTracker.getInstance().getUser();
        Map<String, String> args = new HashMap<>();
        args.put("money", "10");
        args.put("mark", mark);
        args.put("state", user.state);
        args.put("uid", user.uid);
        args.put("device", "{\"DEVICE_MODEL\":\"Pixel\",\"GAME_KEY\":\"YOUR_GAME_KEY\"}");
        // Results go to the shared list as "ok code" and are read back in order by awaitResult.
        OperateApi.recharge(activity, args, (ok, code, message) -> results.add(ok + " " + code));
    }

    @Test
    public void theFaceCheckLetsThePaymentGoOnAndLeavingStopsIt() throws Exception {
        login("leo");
        rechargeThroughApi("fv-1");
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "人脸识别验证"), "m4399_id_tv_positive");
        Dialog passed = Dialogs.awaitShown("m4399_id_tv_title", "人脸识别成功");
        assertEquals("继续支付", Dialogs.text(passed, "m4399_id_tv_positive"));
        Dialogs.tap(passed, "m4399_id_tv_positive");
        // Waits until the continue button has started the pay page, then takes that intent.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), payPage.getComponent().getClassName());
        // The started activity does not run by itself, so it is built from the intent and then
        // destroyed without paying, which ends the recharge as cancelled.
        pageController = Robolectric.buildActivity(RechargeActivity.class, payPage).setup();
        pageController.pause().stop().destroy();
        assertEquals("false 1", awaitResult());

        // From here on every face check fails; the flag is not reset again in this test.
        WbCloudFaceVerifySdk.stubFailVerify = true;
        rechargeThroughApi("fv-2");
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "人脸识别验证"), "m4399_id_tv_positive");
        Dialog failed = Dialogs.awaitShown("m4399_id_tv_title", "人脸识别未通过");
        assertEquals("暂不支付", Dialogs.text(failed, "m4399_id_tv_negative"));
        Dialogs.tap(failed, "m4399_id_tv_negative");
        assertEquals("false 11320", awaitResult());
        // The failed popup closes and the player stays signed in, unlike the next case.
        assertFalse(failed.isShowing());
        assertTrue(OperateCenter.getInstance().isLogin());

        rechargeThroughApi("fv-3");
        // Negative on the verification popup is the exit choice: the recharge ends with the same
        // code and the player is logged out.
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "人脸识别验证"), "m4399_id_tv_negative");
        assertEquals("false 11320", awaitResult());
        assertFalse(OperateCenter.getInstance().isLogin());

        // A new sign-in is needed because the previous case logged out; this player's recharge
        // meets the intercept popup, which has an acknowledge button.
        login("mia");
        rechargeThroughApi("fv-4");
        Dialog intercept = Dialogs.awaitShown("m4399_id_tv_positive", "我知道了");
        Dialogs.tap(intercept, "m4399_id_tv_positive");
        assertEquals("false 11323", awaitResult());
        // The tap both ends the recharge with 11323 and closes the popup.
        assertFalse(intercept.isShowing());
    }
}
