/*
 * Card payment processing: checkInput checks the card serial (kastr) and password (kapwd) against
 * per-channel lengths, and onOrderCreated loads the server's returned URL in an invisible
 * full-screen HTML dialog. URL handlers watch that page. An error or info-display URL ends the
 * payment as failed, while a display URL starts a query of the result. Every outcome goes through
 * onPayResult, which reports the status, ends PayFlow and closes the dialog.
 */
package cn.m4399.operate;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlHandler;

import org.json.JSONObject;

class CardPayProcessor extends BasePay {
    /**
     * Rows are {channel id, serial length, password length}; a channel id missing from the table
     * gets no length check. Example: channel 162 needs a 15-character serial and a 19-character
     * password.
     */
    private static final int[][] cardRules = {
            /// Channel ID, sequence length, cipher length
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16},
    };

    @Override
    public AlResult<Void> checkInput(PayOrderInfo order) {
        String cardSn = order.params.get("kastr");
        String cardPwd = order.params.get("kapwd");
        // An absent field fails with code 3 before any length check; empty strings are not caught
        // here and fall to the length rules.
        if (cardSn == null || cardPwd == null) {
            return new AlResult<>(3, false,
                    ResUtils.stringId("m4399_ope_pay_impl_card_empty_input"));
        }

        for (int[] each : cardRules) {
            // Every row is compared, but the ids are distinct, so at most one row applies;
            // parseInt needs the order's channel id to be a decimal string.
            if (each[0] == Integer.parseInt(order.channelId())) {
                int snLength = each[1];
                int pwdLength = each[2];
                PayChannelConfig channel = order.channel();
                // The serial is checked before the password, so with both wrong only the serial
                // error is reported. Both messages get the short name and both expected lengths,
                // e.g. channel 161 with a 16-character serial fails with (name, 17, 18).
                if (snLength != cardSn.length()) {
                    String error = ResUtils.format(
                            ResUtils.stringId("m4399_ope_pay_impl_card_error_serial"),
                            new Object[]{channel.shortName, snLength, pwdLength});
                    return new AlResult<>(3, false, error);
                }

                if (pwdLength != cardPwd.length()) {
                    String error = ResUtils.format(
                            ResUtils.stringId("m4399_ope_pay_impl_card_error_cipher"),
                            new Object[]{channel.shortName, snLength, pwdLength});
                    return new AlResult<>(3, false, error);
                }
            }
        }
        return AlResult.OK;
    }

    @Override
    protected void onOrderCreated(final FragmentActivity activity, JSONObject data,
                       final ResultCallback<PayStatus> callback) {
        final HtmlDialog dialog = new HtmlDialog(activity, data.optString("url"),
                2, new AbsDialog.DialogBuilder().theme(ResUtils.style("m4399.Operate.Theme.Dialog.Fullscreen"))
                .layout(ResUtils.layoutId("m4399_ope_support_fragment_html"))) {
            @Override
            protected UrlHandler[] urlHandlers() {
                return new UrlHandler[]{
                        new UrlHandler() {
                            @Override
                            public boolean matches(String url) {
                                // Matched as a substring anywhere in the URL, so a query value
                                // containing "error" also matches.
                                return url.contains("error");
                            }

                            @Override
                            public boolean handle(WebView view, final String url) {
                                Uri uri = Uri.parse(url);
                                String msg = uri.getQueryParameter("msg");
                                // The page's msg query parameter becomes the failure text; a
                                // missing or empty msg falls back to the generic card-failure
                                // string.
                                msg = TextUtils.isEmpty(msg) ?
                                        ResUtils.getString(ResUtils.stringId("m4399_ope_pay_impl_card_failed_details_card"))
                                        : msg;

                                onPayResult(new AlResult<Void>(3, false, msg));
                                return true;
                            }
                        },
                        new UrlHandler() {
                            @Override
                            public boolean matches(String url) {
                                return url.contains("pay_info_display");
                            }

                            @Override
                            public boolean handle(WebView view, final String url) {
                                // This page counts as a failure with the generic card message; the
                                // URL itself is not read.
                                AlResult<Void> result = new AlResult<>(3,
                                        false,
                                        ResUtils.stringId(
                                                "m4399_ope_pay_impl_card_failed_details_card"));
                                onPayResult(result);
                                return true;
                            }
                        },
                        new UrlHandler() {
                            @Override
                            public boolean matches(String url) {
                                return url.contains("ac=display");
                            }

                            // The pay page is displayed, query the pay result
                            @Override
                            public boolean handle(WebView view, String url) {
                                // The display URL is stored on the order first, then the query's
                                // answer, success or failure, goes unchanged to onPayResult.
                                CardPayProcessor.this.orderInfo().setResultUrl(url);
                                CardPayProcessor.this.queryResult(new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(AlResult<Void> result) {
                                        onPayResult(result);
                                    }
                                });
                                return true;
                            }
                        }
                };
            }

            private void onPayResult(AlResult<Void> result) {
                // The caller is told first, then the flow ends and this dialog is dismissed.
                callback.onResult(CardPayProcessor.this.toStatus(result));
                PayFlow.end();
                dismiss();
            }
        };
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Alpha 0 makes the whole window transparent, so the page loads and redirects out of sight
        // while the handlers watch its URLs.
        params.alpha = 0.0f;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }
}
