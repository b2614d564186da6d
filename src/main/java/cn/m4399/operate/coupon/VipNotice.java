/*
 * Schedules timed checks for a VIP upgrade notice and shows it when the server has one. start()
 * asks the label endpoint for a "cycle" list of seconds and posts hideRunnable at each time; each
 * run clears shouldShow and calls showNotice(). showNotice() queries the notice endpoint; on
 * success it cancels the remaining checks and opens VipUpgradeDialog, and on failure it falls back
 * to VipCoupon.show2() only while shouldShow is still true. The static requesting flag keeps a
 * second start() from scheduling until the last listed time has passed or the request has failed.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipNotice {
    private static final String LABEL_URL = "https://m.gameapi.example/openapiv2/label-index.html";
    private static final String NOTICE_URL = "https://m.gameapi.example/openapiv2/boxVip-notice.html";
    // 防止重复请求
    private static boolean requesting;
    /**
     * Weak reference so pending timers do not keep the starting activity alive.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Bound to the main looper, so scheduled checks run on the UI thread whichever thread delivers
     * the network callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays true until the first timed check runs, then is passed to the dialog as fromCoupon. A
     * direct showNotice() call before any timer therefore keeps the coupon fallback.
     */
    public boolean shouldShow = true;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            shouldShow = false;
            showNotice();
        }
    };

    /**
     * Returns at once while a previous schedule is still pending.
     */
    public void start(Activity activity) {
        // 每次只请求一次执行配置
        if (requesting) {
            return;
        }
        // Set before the request. It is cleared on a failed response, on an unparsable cycle, or
        // by the final delayed runnable.
        requesting = true;
        activityRef = new WeakReference<>(activity);

        // 否则开始请求
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("key", "sdk_pay_vip_notice");
        NetworkRequest.post().url(LABEL_URL)
                .addBodyParams(params)
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> res) {
                        if (res.success()) {
                            // 格式 "5,6"  等待这几秒钟的时刻上再请求是否还满足
                            String tuningTimes = res.data().getJson().optString("cycle");
                            // For example, "5,6" checks for the notice at 5s and 6s; a part that
                            // is not a number cancels the schedule.
                            String[] times = tuningTimes.split(",");

                            try {
                                for (String time : times) {
                                    // For "5,6" this posts hideRunnable at 5000 ms and again at
                                    // 6000 ms.
                                    handler.postDelayed(hideRunnable, Integer.parseInt(time) * 1000L);
                                }
                                // 最后一次定时到达后，才允许再次请求
                                if (times.length > 0) {
                                    // The flag is released at the last listed time, not the
                                    // largest; for "6,5" it resets after 5 s while the 6 s check
                                    // is still pending.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            requesting = false;
                                        }
                                    }, Integer.parseInt(times[times.length - 1]) * 1000L);
                                }
                            } catch (NumberFormatException e) {
                                // Removes every pending post of hideRunnable, including ones
                                // already scheduled for earlier parts that did parse.
                                handler.removeCallbacks(hideRunnable);
                                requesting = false;
                            }
                        } else {
                            requesting = false;
                        }
                    }
                });
    }

    public void showNotice() {
        Map<String, String> params = new HashMap<>();
        params.put("state", ActivityTracker.getInstance().getUser().state);
        params.put("device", ActivityTracker.getInstance().deviceId());
        NetworkRequest.post().url(NOTICE_URL)
                .addBodyParams(params)
                .execute(NoticeData.class, new ResultCallback<NoticeData>() {
                    @Override
                    public void onResult(AlResult<NoticeData> res) {
                        if (res.success()) {
                            // Once a notice is shown, the later timed checks are dropped.
                            handler.removeCallbacks(hideRunnable);
                            // Prefers the activity passed to start() while it is alive; otherwise
                            // uses the tracked current activity and drops the stale reference.
                            if (activityRef != null && ActivityUtils.isAlive(activityRef.get())) {
                                VipUpgradeDialog dialog = new VipUpgradeDialog(activityRef.get(),
                                        res.data(), shouldShow);
                                dialog.show();
                            } else {
                                VipUpgradeDialog dialog = new VipUpgradeDialog(ActivityTracker.getInstance().getActivity(),
                                        res.data(), shouldShow);
                                dialog.show();
                                if (activityRef != null) {
                                    activityRef.clear();
                                }
                            }
                        } else if (shouldShow) {
                            VipCoupon.show2();
                        }
                    }
                });
    }

    /**
     * Notice payload. optString gives empty strings for missing keys, content is null without an
     * array, and the button fields stay null when there is no "button" object.
     */
    static class NoticeData implements ResponseParser {
        String title;
        JSONArray content;
        String tips;
        String buttonName;
        String buttonUrl;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new ResponseChecker().expect(200, "code").require("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            tips = json.optString("tips");
            content = json.optJSONArray("content");
            JSONObject button = json.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
                buttonUrl = button.optString("url");
            }
        }
    }
}
