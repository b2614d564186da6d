/*
 * Static entry point and intent building for the purchase check. checkPaid stores the caller's
 * callback and opens CheckFragment when isAvailable holds; otherwise it reports OK at once.
 * initPackageName must run first, because gamePackageName stays null until then and isAvailable
 * returns false. The other helpers build intents for the box app: the paid-check request answered
 * in the fragment's onActivityResult, the login route and the game detail page, all keyed by
 * gamePackageName.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

public class GameCheckHelper {
    /**
     * Written by checkPaid and read by CheckFragment on success; a later checkPaid call replaces
     * it.
     */
    static ResultCallback<Void> checkCallback;
    static String gamePackageName;

    static void openGameDetail(Context ctx) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackageName));
        ctx.startActivity(intent);
    }

    static void requestPaidCheck(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackageName);
        // Landscape is requested only for games that are not portrait and box app versions at or
        // above MIN_ORIENTATION_VERSION. Otherwise no orientation extra is sent.
        if (!OperateCenter.getInstance().getConfig().isPortrait() &&
                AppUtils.gameBoxVersion().compareTo(MIN_ORIENTATION_VERSION) >= 0) {
            // 游戏横屏设置且支持横竖屏版本，横屏启动；否则竖屏
            intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // REQUEST_CODE_PAID must equal CheckFragment's own constant, both 2, because
        // onActivityResult matches on it.
        fragment.startActivityForResult(intent, REQUEST_CODE_PAID);
    }

    static void openLogin(Context ctx) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        ctx.startActivity(intent);
    }

    public static void initPackageName(Activity activity) {
        // A value stored under the prefs key wins; the activity's own package name is the
        // fallback.
        gamePackageName = Prefs.getString("game_package_name_key", activity.getPackageName());
    }

    /**
     * 盒子是否已经接入以及正确配置
     */
    public static boolean isAvailable() {
        return gamePackageName != null && ActivityTracker.getInstance().config().pad.enabled;
    }

    public static void checkPaid(Activity activity, ResultCallback<Void> callback) {
        if (isAvailable()) {
            checkCallback = callback;

            AbsActivity.with(activity, OperateActivity.class).fragment(CheckFragment.class).start();
        } else {
            callback.onResult(AlResult.OK);
        }
    }

    // 拉去盒子支付接口
    static final int STATE_LOGIN_REQUIRED = 1;
    static final int RESULT_PURCHASE = 2;
    static final int RESULT_REPORT = 3;
    static final int RESULT_PAID = 4;
    static final int STATE_UNCHECKED = -1;
    static final int REQUEST_CODE_PAID = 2;
    static final String MIN_BOX_VERSION = "3.8.1";
    static final String MIN_ORIENTATION_VERSION = "6.3.0.37";
}
