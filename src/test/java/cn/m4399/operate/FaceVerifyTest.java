/*
 * Callbacks are queued as "code|message|order" strings, and awaitResult takes the oldest, so each
 * check reads the result of the call just before it.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

/**
 * Face verification as the anti-addiction popups start it (OperateFacade2.launchWithAppId with
 * the detect parameter the server gave): a matching face passes with its order, which the server
 * then confirms (request); a face that does not match fails with 432.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceVerifyTest {
    private final List<String> results = new ArrayList<>();

    private String awaitResult() throws Exception {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void aMatchingFacePassesAndItsOrderIsConfirmedAndAnotherFails() throws Exception {
        Activity activity = Sdk.start();
        FaceVerifyCallback callback = (code, message, order) -> results.add(code + "|" + message + "|" + order);

        OperateFacade2.launchWithAppId(activity, "client-140001", "30001", "fvd:30001", callback);
        // The bar is escaped because split takes a regex; the third part is the order that request
        // confirms.
        String[] passed = awaitResult().split("\\|");
        assertEquals("200|人脸识别成功", passed[0] + "|" + passed[1]);

        // The order from the passing check, sent with 200, asks the server to confirm it; the
        // reply's code must also be 200.
        OperateFacade2.request(passed[2], 200, callback);
        assertEquals("200", awaitResult().split("\\|")[0]);

        // The static flag stays set from here on, so this launch fails.
        WbCloudFaceVerifySdk.stubFailVerify = true;
        OperateFacade2.launchWithAppId(activity, "client-140001", "30001", "fvd:30001", callback);
        assertEquals("432", awaitResult().split("\\|")[0]);
    }
}
