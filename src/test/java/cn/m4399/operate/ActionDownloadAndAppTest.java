/*
 * Drives handleAction end to end. Each action must first answer 0 to its callback;
 * handleIntentResult on the same key then gives the code of what the action did. For the download,
 * the confirm dialog is tapped, and the download's last URI must be the apk that the link
 * redirects to. The app action first falls back to its toast; once the game box and a partner app
 * are installed, it starts the partner's gift intent carrying the gift id and uid.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.Apps;
import testsupport.Dialogs;
import testsupport.Downloads;
import testsupport.Sdk;

/**
 * The actions of OperateApi.handleAction that reach other apps: a download (34) whose link
 * redirects to the apk, and an app's page (31), which falls back to its toast while the game box
 * is missing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionDownloadAndAppTest {
    /**
     * Codes from every handleAction callback, in arrival order; each call reads its own entry by
     * the list size taken before it.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Test
    public void downloadFollowsTheRedirectAndAppNeedsTheGameBox() throws Exception {
        Activity activity = Sdk.start();
        Sdk.login(activity, "alice");

        handleAction("download");
        // Once the callback has returned 0, the download action's key resolves to 34.
        assertEquals(34, OperateApi.handleIntentResult("download", null));
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_message", "下载《合作游戏》领取新手礼包"), "m4399_id_tv_positive");
        assertEquals("https://www.sdkvendor.example/download/partner.apk", Downloads.lastUri(activity));

        handleAction("app");
        // With no game box installed, the app action gives 36 and shows the install toast instead
        // of starting anything.
        assertEquals(36, OperateApi.handleIntentResult("app", null));
        assertEquals("请先安装游戏盒", ShadowToast.getTextOfLatestToast());

        // Installing the game box and a partner app that exposes the GIFT action makes the same
        // key resolve to 31, the app's page.
        Apps.installGameBox("5.2.0");
        Apps.install("com.example.partner", "1.0", "com.example.partner.action.GIFT");
        assertEquals(31, OperateApi.handleIntentResult("app", null));
        // getNextStartedActivity removes the intent it returns, so this is the one the app action
        // has just started.
        Intent gift = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.partner.action.GIFT", gift.getAction());
        assertEquals(7, gift.getIntExtra("gift_id", 0));
        assertEquals("30001", gift.getStringExtra("uid"));
    }

    private void handleAction(String key) throws Exception {
        // The count taken first lets the await wait for this call's code and not one left over
        // from an earlier action.
        int count = codes.size();
        OperateApi.handleAction(key, (code, message) -> codes.add(code));
        await(() -> codes.size() > count);
        // Every action must acknowledge with 0 before its result code is checked.
        assertEquals(0, (int) codes.get(count));
    }
}
