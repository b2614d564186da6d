/*
 * Runs the verification actions behind dialog buttons. createStep picks an implementation from a
 * link's type. Each Step reports a code and message to the listener given to start: 50 passed, 51
 * rejected, 54 auditing, 55 cancelled, or a network error's own code. Each step object keeps a
 * running flag, so a second start while one is open is ignored. AuthDialog caches step objects,
 * which lets that flag survive repeated taps.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

public class AuthStep {
    private static final String PHONE_TYPE = "phone";
    private static final String IDCARD_TYPE = "idcard";

    /**
     * Returns null for any other type, which AuthDialog turns into a step error (57).
     */
    static Step createStep(AuthConfig.Link link) {
        String type = link.type;
        if (type.equals(PHONE_TYPE)) {
            return new StPhone();
        } else if (type.equals(IDCARD_TYPE)) {
            return new IdCardStep();
        }
        return null;
    }

    interface Step {
        void start(Activity activity, String param, OpeResultListener listener);
    }

    static class IdCardStep implements Step {
        private boolean running;

        public IdCardStep() {
        }

        @Override
        public void start(Activity activity, String realName, final OpeResultListener listener) {
            // A user whose validateState is already 1 passes at once without opening the form. An
            // AndDialog retry therefore skips straight past a stage that already succeeded.
            if (ActivityTracker.getInstance().getUser().validateState == 1) {
                listener.onResult(50, ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_passed")));
                return;
            }
            if (running) {
                Logger.warn("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            running = true;
            int screenOrientation = OperateCenter.getInstance().getConfig().getOrientation();
            // The link value is passed to the fragment as its realName argument.
            BindIdCardFragment.open(activity, true, screenOrientation, ResUtils.getString(ResUtils.stringId("m4399_ope_auth_real_name_title")),
                    realName, false, new ResultCallback<Void>() {

                        // Default only; a successful result overwrites it through resolveState
                        // before it is reported.
                        private int resultCode = 51;
                        private String resultMessage = "";

                        @Override
                        public void onResult(AlResult<Void> result) {
                            Logger.debug("///===/// Authentication after real name: %s", result);
                            if (result.success()) {
                                resolveState();
                                listener.onResult(resultCode, resultMessage);
                            } else if (result.isNetworkError()) {
                                // Network errors keep their own code and message. The dialogs
                                // treat such a code like any code other than 50, 54 and 55: they
                                // toast it and stay open.
                                listener.onResult(result.code(), result.message());
                            } else {
                                listener.onResult(55, ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_cancel")));
                            }
                            // Cleared after every outcome so the form can be opened again.
                            running = false;
                        }

                        private void resolveState() {
                            int state = ActivityTracker.getInstance().getUser().validateState;
                            Logger.debug("***///=== map real name state: %d", state);
                            int resId;
                            // State mapping: 1 gives 50 (passed), 0 and 2 give 51 (both
                            // rejected), and any other value gives 54 (auditing).
                            if (state == 1) {
                                resultCode = 50;
                                resId = ResUtils.stringId("m4399_ope_auth_logic_passed");
                            } else if (state == 0) {
                                resultCode = 51;
                                resId = ResUtils.stringId("m4399_ope_auth_logic_rejected");
                            } else if (state == 2) {
                                resultCode = 51;
                                resId = ResUtils.stringId("m4399_ope_auth_logic_rejected");
                            } else {
                                resultCode = 54;
                                resId = ResUtils.stringId("m4399_ope_auth_logic_auditing");
                            }
                            resultMessage = ResUtils.getString(resId);
                        }
                    });
        }
    }

    static class StPhone implements Step {

        boolean running;

        StPhone() {
        }

        @Override
        public void start(Activity activity, String phone, final OpeResultListener listener) {
            if (running) {
                Logger.warn("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            running = true;

            new HtmlFullScreenDialog(activity, phone, 2, new AbsDialog.DialogBuilder()) {
                // Default outcome: closing the dialog any other way, such as with back, reports 55
                // with an empty message.
                int resultCode = 55;
                String resultMessage = "";

                @Override
                public void dismiss() {
                    super.dismiss();
                    // Cleared on every dismissal so the step can be started again.
                    running = false;
                }

                @Override
                protected void initView() {
                    super.initView();
                    webView.addJavascriptInterface(new JsInterface(), "bindPhoneCallback");
                    // The result is sent from the dismiss callback rather than from the page
                    // callback, so it goes out when the dialog closes, whatever closed it.
                    setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onResult(resultCode, resultMessage);
                        }
                    });
                }

                @Keep
                class JsInterface {
                    @JavascriptInterface
                    public void onResult(int code, String message) {
                        Logger.debug("///=== Authentication after phone: %d, %s", code, message);
                        // Code 1 leaves the dialog open and reports nothing. Code 2 passes and
                        // marks the user's phone as bound, and -2 is a cancel. Any other code
                        // keeps the current resultCode but still closes with the page's message;
                        // for example onResult(3, "x") reports (55, "x").
                        if (code != 1) {
                            if (code == 2) {
                                resultCode = 50;
                                ActivityTracker.getInstance().getUser().phoneBound = 2;
                            } else if (code == -2) {
                                resultCode = 55;
                            }
                            resultMessage = message;
                            dismiss();
                        }
                    }
                }
            }.show();
        }
    }
}
