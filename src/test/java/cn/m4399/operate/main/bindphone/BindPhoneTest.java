/*
 * Calls BindPhoneManager.bind three times for one signed-in player; bind clears the results list
 * before each call. The first call closes the full-screen page. The second posts a phone number to
 * the stub server's submit form, then fires the page's bridge callback the way the web page would.
 * The third shows that the bound state holds without any page.
 */
package cn.m4399.operate.main.bindphone;

import static org.junit.Assert.assertEquals;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.component.HtmlFullScreenDialog;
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
 * Binding a phone as OperateApi.bindPhone calls it: the bind page closed by the player (-2), the
 * page binding a phone (2), and a player with a bound phone getting 2 at once with the number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindPhoneTest {
    /**
     * Each result is the code, a space, then the message, so an empty message leaves a trailing
     * space, as in the cancelled case.
     */
    private final List<String> results = new ArrayList<>();

    private void bind(Activity activity) {
        results.clear();
        BindPhoneManager.bind(activity, (code, message) -> results.add(code + " " + message));
    }

    @Test
    public void theBindPageClosedOrBindingAPhone() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> logins = new ArrayList<>();
        Sdk.login(activity, "alice", logins);
        await(() -> !logins.isEmpty());
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();

        bind(activity);
        // Tapping the close icon of the HtmlFullScreenDialog ends the bind with CANCELLED and an
        // empty message.
        Dialogs.tap(Dialogs.awaitShown(HtmlFullScreenDialog.class), "m4399_id_iv_close");
        await(() -> !results.isEmpty());
        assertEquals(BindPhoneManager.CANCELLED + " ", results.get(0));

        bind(activity);
        Dialog page = Dialogs.awaitShown(HtmlFullScreenDialog.class);
        // Records the number on the stub server before the bridge call, which is what lets the
        // third bind find the phone already bound.
        Sdk.postForm("https://m.api.example/openapiv2/bindPhone-submit.html", "phone", "13912345678");
        // The bridge is called with code 2 and a message, and bind passes that message through
        // unchanged.
        Sdk.callBridge(Sdk.webView(page.getWindow()), "bindPhoneCallback", 2, "绑定成功");
        await(() -> !results.isEmpty());
        assertEquals(BindPhoneManager.BOUND + " 绑定成功", results.get(0));

        bind(activity);
        await(() -> !results.isEmpty());
        // No page is awaited here: the number posted earlier comes back masked, with 13912345678
        // keeping its first three and last four digits as 139****5678.
        assertEquals(BindPhoneManager.BOUND + " 139****5678", results.get(0));
    }
}
