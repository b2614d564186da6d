/*
 * Holds a uid and a report URL and, once startReporting is called, posts a heartbeat from a
 * one-thread scheduler, first after 6 s and then every 6 s. Each tick checks isBlocked again, so a
 * blocked tick is skipped without ending the schedule. The runnable reads the fields on each tick,
 * so a later setter call takes effect at the next post.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 每隔6s上报一次心跳，异步执行
 * <p/>
 * 以下情况不上报：
 * 1. 没有网络；
 * 2. 锁屏且uid为空；
 * 3. 上报地址为空。
 * <p/>
 * 上报参数：
 * 1. uid
 * 2. packag：当前游戏包名
 * 3. duration：6s
 */
class PayReporter {
    private final static int REPORT_INTERVAL_SECONDS = 6;
    private String uid;
    private String reportUrl;

    private boolean isBlocked(Context ctx) {
        KeyguardManager mKeyguardManager =
                (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode tells whether the keyguard is showing; a locked screen
        // blocks a post only when uid is empty.
        boolean screenLocked = mKeyguardManager.inKeyguardRestrictedInputMode();

        // 必须有网
        return !ActivityUtils.isNetworkAvailable() ||
                // 锁屏期间，必须存在uid
                screenLocked && TextUtils.isEmpty(uid) ||
                TextUtils.isEmpty(reportUrl);
    }

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void startReporting(final Context ctx) {
        // Without a URL no scheduler is created at all.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isBlocked(ctx)) return;

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                // duration is always the interval, 6, not a measured time.
                params.put("duration", String.valueOf(REPORT_INTERVAL_SECONDS));
                params.put("packag", GameCheckHelper.gamePackageName);

                if (!TextUtils.isEmpty(reportUrl)) {
                    NetworkRequest.post().url(reportUrl).addBodyParams(params).send();
                }
            }
        }, REPORT_INTERVAL_SECONDS, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    void setUid(String uid) {
        this.uid = uid;
    }
}
