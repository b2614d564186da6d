/*
 * Signs in as alice, who is not yet real-named, and dismisses the announcement dialog. It then
 * launches authentication again and again, taking each exit from the dialog in turn and checking
 * the code each exit reports. After the real-name form has been sent, a final launch must report
 * 50 at once, without waiting for the dialog.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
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
 * Authentication as OperateApi.authenticate calls it, for a player not yet real-named: the dialog
 * "实名认证" closed (52) or closed from outside (55), its phone page (50) and its real-name form
 * (50), after which the server passes the player at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticateDialogTest {
    /**
     * This holds the codes reported by the current launch; it is cleared before each launch so
     * awaitCode sees only that launch's code.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Activity activity;

    /**
     * Clears the previous codes, starts authentication and waits for the dialog, so this helper
     * fits only the launches that show a dialog.
     */
    private Dialog launch() throws Exception {
        codes.clear();
        new AuthLauncher().launch(activity, (code, message) -> codes.add(code));
        return Dialogs.awaitShown("m4399_id_tv_title", "实名认证");
    }

    /**
     * Waits for the first code and returns it; any later codes from the same launch are ignored.
     */
    private int awaitCode() throws Exception {
        await(() -> !codes.isEmpty());
        return codes.get(0);
    }

    @Test
    public void theDialogsButtonsAndPagesReportTheirCodes() throws Exception {
        activity = Sdk.start();
        List<AlResult<UserModel>> results = new ArrayList<>();
        Sdk.login(activity, "alice", results);
        await(() -> !results.isEmpty());
        // The announcement shown after login is dismissed first so it cannot sit over the
        // authentication dialog.
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();

        Dialogs.tap(launch(), "m4399_ope_auth_logic_close_btn");
        assertEquals(52, awaitCode());

        launch();
        // A close sent as a broadcast, rather than through the dialog's own button, reports 55.
        HtmlDialogHelper.sendCloseBroadcast(activity);
        assertEquals(55, awaitCode());

        Dialog dialog = launch();
        Dialogs.tap(dialog, "m4399_ope_auth_logic_other_btn");
        Dialog phonePage = Dialogs.awaitShown(HtmlFullScreenDialog.class);
        // The phone page reports the binding through its bridge callback with status 2, which ends
        // the flow with code 50.
        Sdk.callBridge(Sdk.webView(phonePage.getWindow()), "bindPhoneCallback", 2, "绑定成功");
        assertEquals(50, awaitCode());

        Dialogs.tap(launch(), "m4399_ope_auth_logic_main_btn");
        Activity form = Sdk.openNextPage(activity);
        // The form is posted to the server before the bridge reports success, so the final launch
        // below finds the player already real-named.
        Sdk.postForm("https://m.api.example/openapiv2/realname-submit.html",
                "real_name", "张三", "id_number", "11010119900307001X");
        Sdk.callBridge(Sdk.webView(form.getWindow()), "bindIdCardCallback", 0, "实名认证成功");
        assertEquals(50, awaitCode());

        // codes is cleared by hand because launch() would wait for a dialog that this time never
        // appears.
        codes.clear();
        new AuthLauncher().launch(activity, (code, message) -> codes.add(code));
        assertEquals(50, awaitCode());
    }
}
