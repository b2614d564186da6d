/*
 * Shows a dialog that loads a captcha image from the recharge API, checks the user's answer
 * against the same API, and reports the outcome through the abstract onCaptchaResult. initView
 * fetches the first image, and tapping the image fetches a new one. The confirm button checks the
 * answer, and cancel reports 1 and closes the dialog. Both requests send the current user's uid
 * and a millisecond timestamp. setLoading swaps the confirm control for a spinner while either
 * request runs. A rejected answer always triggers a fresh image, so the user never retries against
 * the same one.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.ProgressHelper;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    private TextView messageView;
    private EditText captchaInput;

    public OrderCaptcha(Activity activity) {
        super(
                activity,
                new AbsDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_pay_order_catpcha_dialog"))
                        .width(ResUtils.dimenId("m4399_dialog_width_304"))
        );

        // Cancel reports 1 before dismissing, so the subclass learns the user gave up even though
        // the dialog closes right after.
        builder.setNegativeButton(ResUtils.stringId("m4399_action_cancel"), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCaptchaResult(1);
                dismiss();
            }
        }).setPositiveButton(ResUtils.stringId("m4399_action_confirm"), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Offline, only a toast is shown and the dialog stays open with the typed answer
                // kept.
                if (ActivityUtils.isNetworkAvailable()) {
                    verifyCaptcha();
                } else {
                    Toaster.show(ResUtils.stringId("m4399_ope_pay_captcha_error_network"));
                }
            }
        });
    }

    // 1 when the user cancelled, 0 when the captcha was accepted
    protected abstract void onCaptchaResult(int finished);

    @Override
    protected void initView() {
        messageView = (TextView) findViewById(ResUtils.id("m4399_ope_pay_captcha_message"));
        captchaInput = (EditText) findViewById(ResUtils.id("m4399_ope_pay_captcha_edt"));

        // Keeps the keyboard from popping up on the input while the first captcha is still
        // loading.
        captchaInput.clearFocus();

        loadCaptcha();

        setClickListener(ResUtils.id("m4399_ope_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });
    }

    /**
     * Hides the view with the positive-action id while loading, so the answer cannot be sent again
     * mid-request, and shows the progress image in its place.
     */
    private void setLoading(boolean loading) {
        setViewVisible(ResUtils.id("m4399_id_tv_positive"), !loading);
        ImageView progressBar = (ImageView) findViewById(ResUtils.id("m4399_id_iv_cpb"));
        if (loading) {
            ProgressHelper.start(progressBar);
            setViewVisible(ResUtils.id("m4399_id_iv_cpb"), true);
        } else {
            setViewVisible(ResUtils.id("m4399_id_iv_cpb"), false);
            // Clearing the drawable drops the spinner image once it is hidden, and
            // ProgressHelper.start sets it again on the next load.
            progressBar.setImageDrawable(null);
        }
    }

    private void showMessageById(int msgId) {
        showMessage(ResUtils.getString(msgId));
    }

    /**
     * Looks the views up again rather than using the fields, and always empties the answer box so
     * a new attempt starts blank.
     */
    private void showMessage(String message) {
        TextView messageView = (TextView) findViewById(ResUtils.id("m4399_ope_pay_captcha_message"));
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);

        ((TextView) findViewById(ResUtils.id("m4399_ope_pay_captcha_edt"))).setText("");
    }

    /**
     * Resets the input and hides any old message before requesting, so a stale error is not shown
     * next to a new image.
     */
    private void loadCaptcha() {
        captchaInput.setText("");
        messageView.setVisibility(View.GONE);

        setLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("label", "u");
        params.put("uid", ActivityTracker.getInstance().getUser().uid);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        NetworkRequest.post()
                .url(ApiUrls.RECHARGE)
                .addBodyParams(params)
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                        CaptchaImage captcha;
                        // The assignment inside the condition runs only when the request
                        // succeeded, because || stops at the first true operand. A body that does
                        // not decode to a bitmap counts as a failed request.
                        if (!result.success() ||
                                !(captcha = new CaptchaImage(result.data())).hasBitmap()) {
                            showMessageById(ResUtils.stringId("m4399_ope_pay_captcha_msg_request_failed"));
                        } else {
                            ((ImageView) findViewById(ResUtils.id("m4399_ope_pay_captcha_iv")))
                                    .setImageBitmap(captcha.bitmap);
                        }

                        // Runs in both branches, so the spinner always stops whether or not an
                        // image arrived.
                        setLoading(false);
                    }
                });
    }

    private void verifyCaptcha() {
        CharSequence captcha = ((TextView) findViewById(ResUtils.id("m4399_ope_pay_captcha_edt"))).getText();
        // For example, "abc" has length 3 and is rejected locally without a request, while "abcd"
        // is sent to the server.
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            showMessageById(ResUtils.stringId("m4399_ope_pay_captcha_error_length"));
            return;
        }

        // TextView.setText(int) treats the value as a string resource id.
        messageView.setText(ResUtils.stringId("m4399_ope_pay_captcha_msg_validating"));

        setLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("label", "u");
        params.put("captcha", String.valueOf(captcha));
        UserModel user = ActivityTracker.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        NetworkRequest.post()
                .url(ApiUrls.RECHARGE)
                .addBodyParams(params)
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        // A failed request is read as an empty JSON object, so it takes the error
                        // path below.
                        JSONObject json = result.success() ? result.data().getJson() : new JSONObject();
                        // A missing stat field defaults to "error", so only an explicit "success"
                        // accepts the captcha.
                        if ("success".equals(json.optString("stat", "error"))) {
                            onCaptchaResult(0);
                            dismiss();
                        } else {
                            // loadCaptcha must come before showMessage, because loadCaptcha hides
                            // the message view and clears the input. Calling it later would erase
                            // the error.
                            loadCaptcha();

                            // The server's msg is preferred, and the network-error text is used
                            // only when the JSON has no msg key.
                            String errorMsg = json.optString("msg", ResUtils.getString(ResUtils.stringId("m4399_ope_pay_captcha_error_network")));
                            showMessage(errorMsg);
                        }
                    }
                });
    }

    /**
     * Decodes a raw response body into a bitmap at construction time.
     */
    static class CaptchaImage {
        Bitmap bitmap;

        public CaptchaImage(NetworkResponse rsp) {
            byte[] data = rsp.getBody();
            // BitmapFactory returns null when the bytes are not a decodable image, and hasBitmap
            // reports that case.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        boolean hasBitmap() {
            return bitmap != null;
        }
    }
}
