/*
 * Installs an enabled game box package, marks it preferred in the tracker's config and starts a
 * login that may switch accounts. After the agreement, the relay activity asks the box for a
 * result, and the test answers with a uid, udid, account type and refresh token. The server then
 * asks for a captcha, shown as a dialog holding a web view. The test calls the page bridge's
 * verifyCallback, after which the login result carries the box's uid, the switch callback succeeds
 * and the relay finishes.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;
import testsupport.Views;

/**
 * Switching account through the game box: the box app answers its result intent, a captcha the
 * server asks for is passed, and the user and the switch callback arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameBoxLoginTest {
    /**
     * Two listeners: this one receives the player, switched receives whether the account switch
     * succeeded.
     */
    private final List<AlResult<UserModel>> results = new ArrayList<>();
    private final List<AlResult<Void>> switched = new ArrayList<>();

    @Test
    public void theGameBoxResultLogsTheUserIn() throws Exception {
        Activity activity = Sdk.start();
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        // Given an application info marked enabled, not just a package name.
        box.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(box);
        // Set on the tracker's live config after Sdk.start and before the login begins.
        ActivityTracker.getInstance().config().gameBox.preferred = true;

        AccountLauncher.startLoginWithRetry(activity, 25, results::add, switched::add);
        Activity relay = Sdk.agreeAndOpenNextPage(activity);
        // The relay asked the box for a result; the test reads that request and answers it with
        // receiveResult, as the box would.
        Intent oauth = shadowOf(relay).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter", oauth.getPackage());
        Intent answer = new Intent().putExtra("uid", "30003").putExtra("udid", "u-1")
                .putExtra("account_type", "4399").putExtra("refresh_token", "rt-box-carol");
        shadowOf(relay).receiveResult(oauth, Activity.RESULT_OK, answer);

        // Waits until the latest dialog is showing and holds a WebView, which tells the captcha
        // dialog apart from the earlier agreement dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).isEmpty());
        Dialog captcha = ShadowDialog.getLatestDialog();
        // Calls verifyCallback on the captcha page's bridge with a ticket, as the page does once
        // the captcha is passed.
        Sdk.callBridge(Sdk.webView(captcha.getWindow()), "verifyCallback", "{\"ticket\":\"x\"}");
        await(() -> !results.isEmpty() && !switched.isEmpty());
        assertEquals("30003", results.get(0).data().uid);
        assertTrue(switched.get(0).success());
        assertTrue(relay.isFinishing());
    }
}
