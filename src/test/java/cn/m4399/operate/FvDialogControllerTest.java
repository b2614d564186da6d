package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The face verification popups before a payment, as RechargeManager shows the pay server's
 * answer: the popup's face check passing lets the payment go on; after a failed check "暂不支付"
 * (exit_popup) stops it; the intercept popup's exit_popup stops it; "退出游戏" stops it and logs
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FvDialogControllerTest {
    private static final String POPUP = "{\"title\":\"人脸识别验证\",\"message\":\"支付前请完成人脸识别。\","
            + "\"positive\":{\"type\":\"face_detect\",\"extra\":\"fvd:30001\",\"text\":\"开始验证\"},"
            + "\"negative\":{\"type\":\"exit_game\",\"text\":\"退出游戏\"}}";
    private static final String INTERCEPT = "{\"content\":\"您今日的充值额度已达上限。\",\"tips\":\"\","
            + "\"positive\":{\"type\":\"exit_popup\",\"text\":\"我知道了\"},\"negative\":{\"type\":\"\",\"text\":\"\"}}";
    private final List<AlResult<Void>> results = new ArrayList<>();

    @Test
    public void theFaceCheckLetsThePaymentGoOnAndLeavingStopsIt() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> logins = new ArrayList<>();
        Sdk.login(activity, "alice", logins);
        await(() -> !logins.isEmpty());
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();

        new FvDialogController().show(activity, new JSONObject(POPUP), results::add);
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "人脸识别验证"), "m4399_id_tv_positive");
        Dialog passed = Dialogs.awaitShown("m4399_id_tv_title", "人脸识别成功");
        assertEquals("继续支付", Dialogs.text(passed, "m4399_id_tv_positive"));
        Dialogs.tap(passed, "m4399_id_tv_positive");
        await(() -> !results.isEmpty());
        assertTrue(results.remove(0).success());

        WbCloudFaceVerifySdk.stubFailVerify = true;
        new FvDialogController().show(activity, new JSONObject(POPUP), results::add);
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "人脸识别验证"), "m4399_id_tv_positive");
        Dialog failed = Dialogs.awaitShown("m4399_id_tv_title", "人脸识别未通过");
        assertEquals("暂不支付", Dialogs.text(failed, "m4399_id_tv_negative"));
        Dialogs.tap(failed, "m4399_id_tv_negative");
        await(() -> !results.isEmpty());
        assertEquals(3, results.remove(0).code());
        assertFalse(failed.isShowing());
        assertTrue(OperateCenter.getInstance().isLogin());

        new FvDialogController().showIntercept(activity, new JSONObject(INTERCEPT), results::add);
        Dialog intercept = Dialogs.awaitShown("m4399_id_tv_positive", "我知道了");
        Dialogs.tap(intercept, "m4399_id_tv_positive");
        assertFalse(results.remove(0).success());
        assertFalse(intercept.isShowing());

        new FvDialogController().show(activity, new JSONObject(POPUP), results::add);
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "人脸识别验证"), "m4399_id_tv_negative");
        assertEquals(3, results.remove(0).code());
        assertFalse(OperateCenter.getInstance().isLogin());
    }
}
