/*
 * Schedules periodic work on the shared TimeMachine: a heartbeat report, an optional
 * abnormal-account check, and a report of each action the machine emits. All reports go through
 * reportAction, which posts the action, device id and user state to the configured report URL.
 * Because the started flag is static, setup runs at most once while the class is loaded. The
 * listener and tasks are added before timeMachine.start() is called.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;

import org.json.JSONObject;

class HeartbeatController {
    private static final String HEARTBEAT_TAG = "APP_HEARTBEAT";
    /**
     * Static, so a second controller instance also skips setup.
     */
    private static boolean started;

    void start() {
        if (started) {
            return;
        }
        started = true;

        GameInfo gameInfo = provider().config();
        TimeMachine timeMachine = provider().getTimeMachine();
        timeMachine.addListener(createActionListener());
        timeMachine.addTask(createHeartbeatTask(gameInfo.server.heartbeatSecs));
        GameInfo.AbnormalCheck abnormalCheckInfo = gameInfo.abnormalCheck;
        // The abnormal check task is added only when the config enables it, using its own
        // interval.
        if (abnormalCheckInfo.enabled) {
            timeMachine.addTask(createAbnormalCheckTask(abnormalCheckInfo.interval));
        }
        timeMachine.start();
    }

    private TimeMachine.ActionListener createActionListener() {
        return new TimeMachine.ActionListener() {
            @Override
            public void onAction(TimeMachine.Action action) {
                reportAction(action.name());
            }
        };
    }

    /**
     * The task counts only time-out ticks and fires once the accumulated time reaches the
     * interval, subject to a wall-clock check.
     */
    private TimeMachine.Task createHeartbeatTask(int seconds) {
        return new TimeMachine.Task(seconds) {
            private long lastBeat;

            @Override
            public void onTick(boolean isTimeOut, long period, long passed, long elapsed) {
                // Ticks not flagged as time-outs are ignored and do not add to the count.
                if (!isTimeOut) {
                    return;
                }

                // Any time beyond the interval carries over. Example with interval 30: 25
                // accumulated plus 10 elapsed gives 35, so a beat fires and 5 remains.
                accumulated += elapsed;
                if (accumulated < interval) {
                    return;
                }
                accumulated -= interval;

                long now = System.currentTimeMillis();
                // Rejects a beat that comes less than interval minus one seconds after the last,
                // by wall clock; for example, interval 30 needs 29000 ms. The carried time is
                // reset so counting starts over. lastBeat starts at 0, so the first beat always
                // passes.
                if (now - lastBeat < (interval - 1L) * 1000L) {
                    accumulated = 0;
                    Logger.error(
                            "======> Illegal condition: %s - %s < %s(secs)", now, lastBeat,
                            interval);
                    return;
                }

                reportAction(HEARTBEAT_TAG);
                // Recorded only after the report has been posted, so a rejected tick leaves the
                // previous time in place.
                lastBeat = now;

                Logger.info("******> My heart beating...");
            }
        };
    }

    private TimeMachine.Task createAbnormalCheckTask(int seconds) {
        return new TimeMachine.Task(seconds) {
            private static final String ABNORMAL_CHECK_URL =
                    "https://api.example/openapiv2/oauth-abnormalCheck.html";
            private static final int ABNORMAL_CHECK_CODE = 105;

            @Override
            public void onTick(boolean isTimeOut, long period, long passed, long elapsed) {
                // Unlike the heartbeat, every tick counts here, whether or not it is a time-out.
                accumulated += elapsed;
                if (accumulated < interval) {
                    return;
                }
                accumulated -= interval;

                UserModel user = provider().getUser();
                // An invalid user skips the request, but the interval is still used up.
                if (user.isValid()) {
                    checkAbnormal(user.state);
                }
            }

            private void checkAbnormal(String state) {
                NetworkRequest.post()
                        .url(ABNORMAL_CHECK_URL)
                        .addBodyParam("device", provider().deviceId())
                        .addBodyParam("state", state)
                        .addBodyParam("source", Preferences.getString(
                                "key_login_type", "4399"))
                        .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                            @Override
                            public void onResult(AlResult<JsonResponse> result) {
                                // A notice appears only for ABNORMAL_CHECK_CODE. It shows the
                                // content text, the button text (or the confirm string) and the
                                // time (30 by default).
                                if (result.code() != ABNORMAL_CHECK_CODE) {
                                    return;
                                }

                                JSONObject json = result.data().getJson();
                                if (json != null) {
                                    AbnormalNotice.show(json.optString("content"), json.optString(
                                            "btn_ok", ResUtils.getString(
                                                    ResUtils.stringId("m4399_action_confirm"))),
                                            json.optInt("time", 30));
                                }
                            }
                        });
            }
        };
    }

    private ActivityTracker provider() {
        return ActivityTracker.getInstance();
    }

    /**
     * Posts one action report. Whenever the response carries a JSON body, whatever its code, that
     * code and the msg and buttons are passed to AccountLauncher.showServerError.
     */
    static void reportAction(String action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("state", ActivityTracker.getInstance().getUser().state);

        NetworkRequest.post()
                .url(ActivityTracker.getInstance().config().server.reportUrl)
                .addBodyParams(params)
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> response) {
                        if (response.data() == null || response.data().getJson() == null) {
                            return;
                        }
                        AccountLauncher.showServerError(
                                ActivityTracker.getInstance().getActivity(), response.code(),
                                response.data().getJson().optString("msg"),
                                response.data().getJson().optJSONArray("buttons"));
                    }
                });
    }
}
