/*
 * A blocking screen that walks the user through three checks before the game may continue: the
 * network is connected, the box app is installed at a high enough version, and the game is
 * purchased. Each check is an int[] row in the shared steps table: {1-based position, title string
 * id, action string id or 0, state}. refreshSteps fills the rows and updateStep draws them;
 * drawing a PROGRESSING row also sends the paid-check request through GameCheckHelper. The box app
 * answers in onActivityResult. That either shows an error with a follow-up action or, on
 * RESULT_REPORT, starts heartbeat reporting, plays the success animation, reports OK to
 * GameCheckHelper.checkCallback and finishes. A broadcast receiver is registered in initView and
 * unregistered in onDestroy.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatusBarCompat;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    /**
     * Last result code from the box app's paid check. STATE_UNCHECKED means no answer has arrived
     * since the last pause, which lets refreshSteps start a fresh check.
     */
    private int lastResult = STATE_UNCHECKED;
    /**
     * Set when a paid-check request is sent and cleared in onActivityResult. While it is set,
     * updateStep neither sends a second request nor restarts the spinner.
     */
    private boolean awaitingResult;
    private NetworkCheck networkCheck;
    /**
     * Static, so one table is shared by all instances and rebuilt by every initView.
     */
    private static int[][] steps;

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_pad_flow_fragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only when a box app version is present and compares below
        // MIN_ORIENTATION_VERSION. With no box app installed, the orientation is left alone.
        if (!TextUtils.isEmpty(AppUtils.gameBoxVersion())
                && AppUtils.gameBoxVersion().compareTo(MIN_ORIENTATION_VERSION) < 0) {
            // 部分版本盒子不支持横屏，固强设定
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            StatusBarCompat.applyActivityCompat(getActivity());
        }
    }

    @Override
    protected void initView() {
        // 配置验证条目大小
        RelativeLayout rlPresetVerifyLayout = (RelativeLayout) findView(ResUtils.id("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlPresetVerifyLayout.getLayoutParams();
        // Width follows orientation: 407dp when the game config is not portrait and the activity
        // was not forced to portrait in onCreate, otherwise 308dp.
        if (ActivityUtils.isAlive(getActivity())) {
            boolean isLandscape = !OperateCenter.getInstance().getConfig().isPortrait() && (getActivity()
                    .getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            params.width = ResUtils.dpToPx(isLandscape ? 407 : 308);
        }
        rlPresetVerifyLayout.setLayoutParams(params);

        // initSteps inflates the rows, so it must run before refreshSteps is called from onResume.
        initSteps();

        // 初始化注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkCheck = new NetworkCheck(this);
        // Registration is skipped if the activity is gone; onDestroy applies the same check before
        // unregistering.
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().registerReceiver(networkCheck, intentFilter);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back cannot leave the check: it exits the app through the tracked activity and consumes
        // the event.
        AppUtils.exitApp(ActivityTracker.getInstance().getActivity());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every step is evaluated again whenever the screen returns, for example after the user
        // comes back from network settings or the box app download.
        refreshSteps();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forgetting the answer makes the next onResume put the purchase step back into
        // PROGRESSING. That sends a new paid check, unless a request is still pending.
        lastResult = STATE_UNCHECKED;
    }

    /**
     * 刷新验证条目状态
     */
    void refreshSteps() {
        // Without network only step 0 is updated and the method stops, so steps 1 and 2 keep what
        // they showed before.
        if (!ActivityUtils.isNetworkAvailable()) {
            steps[0][1] = ResUtils.stringId("m4399_pad_un_connect_network");
            steps[0][3] = ERROR;
            updateStep(steps[0]);
            return;
        }

        // 有网
        // step0
        steps[0][1] = ResUtils.stringId("m4399_pad_connected_network");
        steps[0][3] = SUCCESS;
        updateStep(steps[0]);

        // step1
        // 盒子是否安装或者被禁用
        String version = AppUtils.gameBoxVersion();
        // An empty version means the box app is not installed; any other version is compared as a
        // string against MIN_BOX_VERSION.
        if (TextUtils.isEmpty(version) || version.compareTo(MIN_BOX_VERSION) < 0) {
            // 没有安装盒子，或者版本过低
            steps[1][1] = ResUtils.stringId(TextUtils.isEmpty(version) ? "m4399_pad_not_installed_game_box"
                    : "m4399_pad_game_box_version_is_lower");
            // The step-1 click listener compares this action id to choose between upgrade and a
            // fresh install.
            steps[1][2] = ResUtils.stringId(TextUtils.isEmpty(version) ? "m4399_pad_install_now" : "m4399_pad_upgrade_now");
            steps[1][3] = ERROR;
            updateStep(steps[1]);

            // step2, 受step1的影响未检测
            steps[2][1] = ResUtils.stringId("m4399_pad_purchased");
            steps[2][3] = DEFAULT;
            updateStep(steps[2]);
            return;
        }
        // 盒子安装且版本可以
        steps[1][1] = ResUtils.stringId("m4399_pad_installed_game_box");
        steps[1][3] = SUCCESS;
        updateStep(steps[1]);

        // step2
        // 盒子的checking支付接口或其他
        if (lastResult == STATE_UNCHECKED) {
            // 首次检测，开始检测购买状态
            steps[2][3] = PROGRESSING;
            updateStep(steps[2]);
        }
    }

    /**
     * Step states, kept at index 3 of each row. DEFAULT means not yet checked.
     */
    private static final int DEFAULT = -1;
    private static final int SUCCESS = 0;
    private static final int PROGRESSING = 2;
    private static final int ERROR = 3;

    /**
     * Rows are added in table order, so a row's child index in the item layout is its position
     * minus 1; bindStepView relies on this.
     */
    private void initSteps() {
        steps = new int[][]{
                new int[]{1, ResUtils.stringId("m4399_pad_connect_network"), 0, DEFAULT},
                new int[]{2, ResUtils.stringId("m4399_pad_install_game_box"), 0, DEFAULT},
                new int[]{3, ResUtils.stringId("m4399_pad_purchased"), 0, DEFAULT},
        };

        // 显示验证条目
        addStep(steps[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkCheck.openSettings(getContext());
            }
        });

        addStep(steps[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameBoxDownloader dhp = new GameBoxDownloader();
                // The flag is true when the row offers an upgrade rather than an install, decided
                // by comparing string resource ids.
                dhp.downloadDefault(getActivity(), steps[1][2] == ResUtils.stringId("m4399_pad_upgrade_now"));
            }
        });

        addStep(steps[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action follows the last paid-check answer: log in, open the game detail
                // page, or recheck when already paid. Any other value does nothing.
                if (ActivityUtils.isNetworkAvailable()) {
                    // 拉去盒子支付接口，手动验证支付状态
                    if (lastResult == RESULT_LOGIN_REQUIRED) {
                        GameCheckHelper.openLogin(getContext());
                    } else if (lastResult == RESULT_PURCHASE) {
                        GameCheckHelper.openGameDetail(getContext());
                    } else if (lastResult == RESULT_PAID) {
                        // 已购买，重新检测
                        steps[2][3] = PROGRESSING;
                        updateStep(steps[2]);
                    }
                } else {
                    Toaster.show(ResUtils.stringId("m4399_network_error_no_connection"));
                }
            }
        });
    }

    // 拉去盒子支付接口
    private static final int RESULT_LOGIN_REQUIRED = 1;
    private static final int RESULT_PURCHASE = 2;
    private static final int RESULT_REPORT = 3;
    private static final int RESULT_PAID = 4;
    private static final int STATE_UNCHECKED = -1;

    /**
     * 更新验证条目
     */
    private void updateStep(int[] step) {
        // 默认色值
        int bgColor = ResUtils.colorId("m4399_pad_color_white_dedede");
        int titleColor = ResUtils.colorId("m4399_pad_color_black_000000");
        // 下一步
        int tvSetActionFlag = View.VISIBLE;
        // 是否显示progress
        int progressFlag = View.VISIBLE;
        // verify是否显示
        int verifyFlag = View.GONE;
        if (step[3] == ERROR) {
            // 未验证通过的
            bgColor = ResUtils.colorId("m4399_pad_color_red_ff5746");
            titleColor = ResUtils.colorId("m4399_pad_color_red_ff5746");
            // 显示下一步
            tvSetActionFlag = View.VISIBLE;
            // 不显示progress
            progressFlag = View.GONE;
        } else if (step[3] == SUCCESS) {
            // 验证通过
            bgColor = ResUtils.colorId("m4399_ope_color_primary");
            titleColor = ResUtils.colorId("m4399_ope_color_primary");
            // 不显示下一步
            tvSetActionFlag = View.GONE;
            // 不显示progress
            progressFlag = View.GONE;
            // 显示verify
            verifyFlag = View.VISIBLE;
        } else {
            if (step[3] == DEFAULT) {
                titleColor = ResUtils.colorId("m4399_pad_color_gray_40000000");
                progressFlag = View.GONE;
            }
            // 不显示下一步
            tvSetActionFlag = View.GONE;
        }

        // 更新默认颜色
        LinearLayout ll = (LinearLayout) findView(ResUtils.id("m4399_pad_id_ll_item"));
        // bindStepView rewrites the number, title, action text and line visibility before the
        // state styling below is applied.
        View view = bindStepView(ll, step);

        // 圆圈的默认背景色
        TextView tv = view.findViewById(ResUtils.id("m4399_pad_tv_step"));
        // The step circle's background is cast to GradientDrawable and recoloured with the colour
        // chosen for the state.
        GradientDrawable bgShape = (GradientDrawable) tv.getBackground();
        bgShape.setColor(getResources().getColor(bgColor));
        // title的默认值
        TextView tvTitle = view.findViewById(ResUtils.id("m4399_pad_tv_title"));
        tvTitle.setTextColor(getResources().getColor(titleColor));

        // 下一步字样(根据显示标示变更)
        view.findViewById(ResUtils.id("m4399_pad_tv_set_action")).setVisibility(tvSetActionFlag);

        // progress(根据显示标示变更 && 动作)
        View progress = view.findViewById(ResUtils.id("m4399_pad_progress"));
        progress.setVisibility(progressFlag);
        // Spinner and check-mark handling applies only to checked rows; DEFAULT rows just keep the
        // spinner hidden.
        if (step[3] != DEFAULT) {
            // 已验证的，根据progress显示标示变换对钩显隐
            if (progressFlag == View.GONE) { // 显示对钩
                // For ERROR verifyFlag is GONE, so the check mark hides; for SUCCESS it shows.
                view.findViewById(ResUtils.id("m4399_pad_iv_ok")).setVisibility(verifyFlag);
                // 对勾显示，停止缺省图标旋转
                progress.clearAnimation();
            } else if (!awaitingResult) {
                // 对钩不显示，progress旋转（未验证的第一步并且未启动时启动）
                progress.startAnimation(AnimationUtils.loadAnimation(getContext(), ResUtils.animId("m4399_ope_rotate_refresh")));
                // 拉取盒子支付接口，检测支付状态
                GameCheckHelper.requestPaidCheck(this);
                awaitingResult = true;
            }
        }
    }

    private static final int REQUEST_CODE_PAID = 2;
    private static final String MIN_BOX_VERSION = "3.8.1";
    private static final String MIN_ORIENTATION_VERSION = "6.3.0.37";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every request code, so the next PROGRESSING draw may send a new check.
        awaitingResult = false;

        switch (requestCode) {
            case REQUEST_CODE_PAID:// 盒子支付状态
                // The row starts as a generic failure with a retry action. A null intent, for
                // example when the box app screen closes without setting a result, keeps this
                // text.
                steps[2][1] = ResUtils.stringId("m4399_pad_failure");
                steps[2][2] = ResUtils.stringId("m4399_pad_retry");
                steps[2][3] = ERROR;
                if (data == null) {
                    updateStep(steps[2]);
                    return;
                }
                // A missing extra reads as 0. Like RESULT_PAID, 0 matches no branch below and
                // keeps the failure and retry text, but lastResult is still stored, so with
                // RESULT_PAID the action rechecks.
                int result = data.getIntExtra("result", 0);
                lastResult = result;
                // RESULT_REPORT is the success path: reportPurchase marks the step done, and the
                // return skips the error styling below.
                if (result == RESULT_REPORT) {
                    reportPurchase(data.getStringExtra("report_url"), data.getStringExtra("uid"));
                    return;
                } else if (result == RESULT_LOGIN_REQUIRED) {
                    steps[2][1] = ResUtils.stringId("m4399_pad_un_login");
                    steps[2][2] = ResUtils.stringId("m4399_pad_login_now");
                } else if (result == RESULT_PURCHASE) {
                    steps[2][1] = ResUtils.stringId("m4399_pad_un_purchase");
                    steps[2][2] = ResUtils.stringId("m4399_pad_purchase_now");
                }
                steps[2][3] = ERROR;
                updateStep(steps[2]);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 广播反注册
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().unregisterReceiver(networkCheck);
        }
    }

    // 游戏已购买，上报
    private void reportPurchase(final String reportUrl, final String uid) {
        // Only the delayed runnable holds the reporter. It starts the heartbeat posts after 500
        // ms, at the same moment as the collapse animation.
        final PayReporter reporter = new PayReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);

        steps[2][1] = ResUtils.stringId("m4399_pad_purchased_this_game");
        steps[2][3] = SUCCESS;
        updateStep(steps[2]);

        // Posting through the layout delays by 500 ms, so the SUCCESS row shows before the layout
        // shrinks.
        findView(ResUtils.id("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.startReporting(getContext());

                playVerifySuccess();
            }
        }, 500);
    }

    private void playVerifySuccess() {
        final RelativeLayout rlVerifyLayout = (RelativeLayout) findView(ResUtils.id("m4399_pad_verify_layout"));

        int targetHeight;

        // The animation runs from the current measured height to 74dp rounded to pixels. With
        // density 2.0 that is (int)(148 + 0.5) = 148 px.
        int startHeight = rlVerifyLayout.getMeasuredHeight();
        float density = isAdded() ? getResources().getDisplayMetrics().density : 2.162162f;
        targetHeight = (int) (74 * density + 0.5f);

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, targetHeight);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // When the animation starts, the step list is hidden and the success views are
                // shown; the height then changes over 500 ms.
                setViewVisible(ResUtils.id("m4399_pad_verify_container"), false);
                setViewVisible(ResUtils.id("m4399_pad_success"), true);
                setViewVisible(ResUtils.id("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a further 800 ms the waiting caller is told OK and the screen finishes.
                // checkCallback was set by GameCheckHelper.checkPaid before this fragment started.
                rlVerifyLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 成功回调，并销毁
                        GameCheckHelper.checkCallback.onResult(AlResult.OK);
                        finish();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = rlVerifyLayout.getLayoutParams();
                int currentHeight = (int) animation.getAnimatedValue();
                // Each frame writes the animated value as the layout height and sets the params
                // again, so the layout is redone.
                params.height = currentHeight;
                rlVerifyLayout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    private View bindStepView(LinearLayout ll, int[] step) {
        // 步骤序号
        View view = ll.getChildAt(step[0] - 1);
        TextView tv = view.findViewById(ResUtils.id("m4399_pad_tv_step"));
        tv.setText(String.valueOf(step[0]));
        // title的默认值
        TextView tvTitle = view.findViewById(ResUtils.id("m4399_pad_tv_title"));
        // Title max width uses the same landscape test as the layout width: 172dp in landscape,
        // 126dp otherwise.
        tvTitle.setMaxWidth(ResUtils.dpToPx(
                !OperateCenter.getInstance().getConfig().isPortrait() &&
                        (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ?
                        172 : 126));
        tvTitle.setText(step[1]);
        // 下一步字样(根据显示标示变更)
        TextView tvSetAction = view.findViewById(ResUtils.id("m4399_pad_tv_set_action"));
        // An action id of 0 means none has been set, so the previous action text stays.
        if (step[2] != 0) {
            tvSetAction.setText(step[2]);
        }

        // 未检测的条目隐藏线条
        if (step[3] == -1) {
            ll.getChildAt(step[0] - 1).findViewById(ResUtils.id("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            ll.getChildAt(step[0] - 1).findViewById(ResUtils.id("m4399_pad_line")).setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void addStep(int[] step, View.OnClickListener clickListener) {
        // 初始化UI, 添加对应item
        LinearLayout ll = (LinearLayout) findView(ResUtils.id("m4399_pad_id_ll_item"));
        View v = AppContext.inflate(ResUtils.layoutId("m4399_pad_flow_item"));
        ll.addView(v);

        View view = bindStepView(ll, step);
        view.findViewById(ResUtils.id("m4399_pad_tv_set_action")).setOnClickListener(clickListener);

        // The third row is the last, so its connector view is hidden.
        if (step[0] == 3) {
            ll.getChildAt(step[0] - 1).findViewById(ResUtils.id("m4399_ope_id_view_line")).setVisibility(View.GONE);
        }
    }
}
