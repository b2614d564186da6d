/*
 * Chooses and builds the authentication dialog for a parsed config. Each variant extends
 * AuthDialog and only decides what the main button does, plus a second button in the either-or
 * variant. A variant may run one step, run two steps in sequence, offer two alternative steps, or
 * just report auditing. The step-running variants share one rule for results: 50 or 54 finish the
 * dialog, and 55 is a silent cancel that leaves it open. Any other code is toasted while the
 * dialog stays up for another try.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class DialogFactory {

    /**
     * Fallback for an unknown dialog kind: a confirmation dialog whose dismissal, by any means,
     * reports 57.
     */
    private static AbsDialog missingConfigDialog(Activity activity,
                                                 final OpeResultListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .message(ResUtils.stringId("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onResult(57, ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    /**
     * KIND_OR_LINK equals KIND_OR, so it lands in the OrDialog branch.
     */
    static AbsDialog createDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
        if (config.dialogKind == AuthConfig.KIND_AND) {
            return new AndDialog(activity, config, listener);
        } else if (config.dialogKind == AuthConfig.KIND_OR) {
            return new OrDialog(activity, config, listener);
        } else if (config.dialogKind == AuthConfig.KIND_UNARY) {
            return new UnaryDialog(activity, config, listener);
        } else if (config.dialogKind == AuthConfig.KIND_AUDITING) {
            return new AuditDialog(activity, config, listener);
        }
        return missingConfigDialog(activity, listener);
    }

    /**
     * Complete, Or.
     */
    private static class OrDialog extends AuthDialog {

        public OrDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }


        private void bindOtherButton() {
            // The other button and the main button each run a separate cached step, so choosing
            // one option does not block the other.
            final boolean used = config.otherLink != null;
            bindButton(ResUtils.id("m4399_ope_auth_logic_other_btn"), config.otherLink);
            if (used) {
                TextView tvMainButton = (TextView) this.findViewById(
                        ResUtils.id("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams lp = tvMainButton.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
                    // With both buttons visible, the main button gets a 4dp top margin to separate
                    // them.
                    margin.topMargin = ResUtils.dpToPx(4.0f);
                    tvMainButton.setLayoutParams(margin);
                }
            }

            // Attached even when otherLink is null; bindButton then hides the view, so it cannot
            // be tapped.
            setClickListener(ResUtils.id("m4399_ope_auth_logic_other_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The alternative option's only link is its firstLink, run through the
                            // second step slot.
                            runSecondStep(config.otherLink.firstLink, createResultListener());
                        }
                    });
        }

        private OpeResultListener createResultListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    Logger.debug("///=== OrDialog AuthStep: %s, %s", code, message);
                    // Code 55 means the user backed out of a step, so the dialog stays open
                    // without a toast.
                    if (code == 50 || code == 54) {
                        finish(code, message);
                    } else if (code != 55) {
                        Toaster.show(message);
                    }
                }
            };
        }

        @Override
        protected void initView() {
            super.initView();

            bindOtherButton();
            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runFirstStep(config.mainButton.firstLink, createResultListener());
                        }
                    });
        }
    }

    /**
     * Complete All.
     */
    private static class AndDialog extends AuthDialog {

        public AndDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();

            // Both links must pass in order. Example: first step 50 then second step 54 finishes
            // with 54. First step 54 finishes with 54 at once and the second never runs. First
            // step 51 shows a toast, and the button can be pressed again.
            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            runFirstStep(config.mainButton.firstLink, new OpeResultListener() {
                                @Override
                                public void onResult(int code, String message) {
                                    Logger.debug("///=== AndDialog AuthStep useFirstStep: %s, %s", code, message);
                                    if (code == 50) {
                                        runSecondStep(config.mainButton.secondLink, new OpeResultListener() {
                                            @Override
                                            public void onResult(int code, String message) {
                                                Logger.debug("///=== AndDialog AuthStep useSecondStep: %s, %s", code, message);
                                                if (code == 50 || code == 54) {
                                                    finish(code, message);
                                                } else if (code != 55) {
                                                    Toaster.show(message);
                                                }
                                            }
                                        });
                                    } else if (code == 54) {
                                        finish(54, message);
                                    } else if (code != 55) {
                                        Toaster.show(message);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Complete Unary.
     */
    private static class UnaryDialog extends AuthDialog {

        public UnaryDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();

            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the main button's first link is run.
                            runFirstStep(config.mainButton.firstLink, new OpeResultListener() {
                                @Override
                                public void onResult(int code, String message) {
                                    Logger.debug("///=== UnaryDialog AuthStep firstStep: %s, %s", code, message);
                                    if (code == 50 || code == 54) {
                                        finish(code, message);
                                    } else if (code != 55) {
                                        Toaster.show(message);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Auditing.
     */
    private static class AuditDialog extends AuthDialog {

        public AuditDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();

            // No step runs here; the main button simply reports auditing.
            setClickListener(ResUtils.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithResId(54, ResUtils.stringId("m4399_ope_auth_logic_auditing"));
                        }
                    });
        }

        @Override
        protected void onDeny() {
            // The close icon also reports auditing (54) rather than a denial.
            finishWithResId(54, ResUtils.stringId("m4399_ope_auth_logic_auditing"));
        }
    }

}
