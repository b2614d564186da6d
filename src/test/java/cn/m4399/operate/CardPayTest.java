/*
 * payByCard picks the card channel, fills both fields and confirms; cardPage waits for the
 * dialog's WebView that has loaded the card page. The test then does by hand what the page's
 * script would, sending the WebView client to the result URL for the same order, and expects
 * success. A 15-digit serial then gets "false 3" and the length message.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import cn.m4399.operate.recharge.RechargeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testsupport.RechargeTestBase;
import testsupport.Views;

/**
 * Paying by prepaid card (骏网一卡通): the card's serial and password go with the order, the card
 * page's redirect to its result is followed to the paid status; a serial of the wrong length is
 * refused before any order is made.
 */
public class CardPayTest extends RechargeTestBase {
    private void payByCard(Activity page, String serial, String password) throws Exception {
        selectChannel(page, "骏网一卡通");
        ((EditText) view(page, "m4399_ope_pay_card_serial")).setText(serial);
        ((EditText) view(page, "m4399_ope_pay_card_password")).setText(password);
        view(page, "m4399_ope_pay_confirm").performClick();
    }

    /** The card pay page's WebView, once its dialog shows it. */
    private static WebView cardPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null until a dialog is showing, so the await keeps polling while the order is still
        // being made.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Searches every WebView in the dialog's window and keeps the first whose last URL
        // contains the card page path.
        for (WebView web : Views.find(dialog.getWindow().getDecorView(), WebView.class)) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && url.contains("/card-pay.html")) {
                return web;
            }
        }
        return null;
    }

    @Test
    public void aCardPaysAndAShortSerialIsRefused() throws Exception {
        login("alice");
        RechargeActivity page = openPayPage(10, "card-1");
        // Both are 16 digits, the lengths the refusal message asks for.
        payByCard(page, "1234567890123456", "6543210987654321");
        await(() -> cardPage() != null);
        WebView web = cardPage();
        // What the card page's script does: go on to the order's result page.
        String order = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("order");
        // Calling the client's shouldOverrideUrlLoading directly lets the SDK see the display URL
        // without any page script running.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://pay.example/openapiv2/card-pay.html?ac=display&order=" + order);
        assertEquals("true 0", awaitResult());
        await(() -> texts(page).contains("充值成功"));

        passLaunchWatchdog();
        RechargeActivity next = openPayPage(10, "card-2");
        // 15 digits where 16 are needed, so the recharge fails with "false 3" and the length rule
        // shows on the page.
        payByCard(next, "123456789012345", "6543210987654321");
        assertEquals("false 3", awaitResult());
        await(() -> texts(next).contains("骏网一卡通卡号应为16位，卡密应为16位"));
    }
}
