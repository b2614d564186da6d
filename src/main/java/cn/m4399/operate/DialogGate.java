/*
 * Decides whether the exclusive flow runs before a caller continues. When the tracked config
 * enables the exclusive dialog and the activity is alive, ExclusiveFlow.start takes over and
 * becomes responsible for answering the callback. Otherwise the callback is answered at once: OK
 * when the dialog is disabled, BAD when the activity is no longer alive.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

public class DialogGate {

    /**
     * 判断当前能否开启独代环节.
     */
    public static boolean isExclusiveAllowed() {
        // Reads config().exclusive without null checks, so callers must ensure both exist, as
        // OperateFacade.checkAndRun does first.
        return ActivityTracker.getInstance().config().exclusive.dialogEnabled;
    }

    /**
     * 检测能否开启独代环节，可以的话则开启.
     *
     * @param activity 独代环节使用的 Activity
     * @param task     完成后的回调，OK: 继续后续步骤；BAD: 不继续
     */
    public static void checkThenRun(
            final Activity activity, final ResultCallback<Void> task)
    {
        AlResult<Void> result;

        if (isExclusiveAllowed()) {
            if (ActivityUtils.isAlive(activity)) {
                // Returning here keeps task from also being answered below; ExclusiveFlow owns the
                // callback from this point.
                ExclusiveFlow.start(activity, task);

                return;
            } else {
                Logger.warn("activity not valid");
                result = AlResult.BAD;
            }
        } else {
            result = AlResult.OK;
        }

        task.onResult(result);
    }
}
