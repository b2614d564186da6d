/*
 * Coordinates the rating prompt by asking the server whether the user has commented, fetching
 * prompt configuration and showing CommentDialog. showComment uses type "1" and shows a dialog at
 * once behind a progress indicator. autoPrompt uses type "2" when enabled in config; it stores the
 * entity as pending and starts a TimeMachine task whose interval is entity.cycle. isShowing and
 * pendingEntity are shared by both paths: no timer starts while a dialog is open, and resumePrompt
 * restarts it from pendingEntity after dismissal. A user change or an invalid user stops the
 * timer.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentManager implements Observer {
    private static final String COMMENT_URL =
            "https://m.4399api.com/openapiv2/comment.html";
    private static final String COMMENT_CHECK_URL =
            "https://m.4399api.com/openapiv2/comment-check.html";
    /**
     * timer and timerListener are always set and cleared together.
     */
    private TimeMachine timer;
    private TimeMachine.Task timerListener;
    private boolean isShowing;
    private CommentEntity pendingEntity;

    /**
     * The inner callback only passes the parsed CommentEntity result through unchanged.
     */
    private void requestComment(final String type, final ResultCallback<CommentEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("state", ActivityTracker.getInstance().getUser().state);
        params.put("type", type);
        NetworkRequest.post()
                .url(COMMENT_URL)
                .addBodyParams(params)
                .execute(CommentEntity.class, new ResultCallback<CommentEntity>() {
                    @Override
                    public void onResult(AlResult<CommentEntity> result) {
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Mirrors CommentDialog's counter and is true only when today's stored count is at least
     * entity.times, e.g. "today,2" with times 2. An older day or a null entity gives false.
     */
    private boolean isExperienceLimitReached(CommentEntity entity) {
        if (entity == null) {
            return false;
        }
        boolean result = false;
        String str = Preferences.getString(CommentDialog.experienceAgainTimesKey, "");
        if (!TextUtils.isEmpty(str)) {
            String[] times = str.split(",");
            String ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (times[0].equals(ymd)) {
                if (Integer.parseInt(times[1]) >= entity.times) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * True when a not-prompt day was already recorded today, or when an earlier day's count has
     * reached entity.totalTimes. An empty preference gives false.
     */
    private boolean isPromptLimitReached(CommentEntity entity) {
        boolean result = false;
        String str = Preferences.getString(CommentDialog.notPromptTimesKey, "");
        if (!TextUtils.isEmpty(str)) {
            String[] times = str.split(",");
            String ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (times[0].equals(ymd)) {
                return true;
            }
            if (Integer.parseInt(times[1]) >= entity.totalTimes) {
                result = true;
            }
        }
        return result;
    }

    public void autoPrompt() {
        // With auto prompt disabled in config, no network call is made.
        if (!ActivityTracker.getInstance().config().commentConfig.autoPrompt) {
            return;
        }
        checkCommentStatus(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // A failed status, meaning not yet commented or a failed check, is the case that
                // leads to fetching a prompt.
                if (!result.success()) {
                    requestComment("2", new ResultCallback<CommentEntity>() {
                        @Override
                        public void onResult(AlResult<CommentEntity> result) {
                            // Results that arrive once the user is no longer valid are dropped.
                            if (!ActivityTracker.getInstance().getUser().isValid()) {
                                return;
                            }
                            if (result.success()) {
                                CommentEntity entity = result.data();
                                if (isPromptLimitReached(entity)) {
                                    return;
                                }
                                if (isExperienceLimitReached(entity)) {
                                    return;
                                }
                                // The entity is stored even while a dialog shows, so resumePrompt
                                // can start its timer later.
                                pendingEntity = entity;
                                if (!isShowing) {
                                    startTimer(entity);
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    public void showComment(final Activity activity) {
        final ProgressDialog dialog = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));
        checkCommentStatus(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (!result.success()) {
                    requestComment("1", new ResultCallback<CommentEntity>() {
                        @Override
                        public void onResult(AlResult<CommentEntity> result) {
                            dialog.dismiss();
                            if (!ActivityTracker.getInstance().getUser().isValid()) {
                                return;
                            }
                            if (result.success()) {
                                // Stopping the countdown and setting isShowing makes auto prompt
                                // results only store the entity until this dialog is dismissed.
                                stopTimer();
                                isShowing = true;
                                new CommentDialog(activity, result.data()).show();
                            } else {
                                Toaster.show(result.message());
                            }
                        }
                    });
                } else {
                    // A successful status means the user already commented, so the server message
                    // is toasted and no dialog opens.
                    dialog.dismiss();
                    Toaster.show(result.message());
                }
            }
        });
    }

    void checkCommentStatus(final ResultCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("state", ActivityTracker.getInstance().getUser().state);
        NetworkRequest.post()
                .url(COMMENT_CHECK_URL)
                .addBodyParams(params)
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                        if (result.success()) {
                            JSONObject json = result.data().getJson();
                            int code = json.optInt("code");
                            boolean status = json.optBoolean("result");
                            String message = json.optString("message");
                            // The reply is repacked from its code, "result" flag and message;
                            // callers treat success as already commented.
                            callback.onResult(new AlResult<Void>(code, status, message));
                        } else {
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }

    void resumePrompt() {
        // When today's experience limit is reached the method returns here, leaving isShowing
        // unchanged.
        if (isExperienceLimitReached(pendingEntity)) {
            return;
        }
        if (pendingEntity != null) {
            checkCommentStatus(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (!result.success()) {
                        startTimer(pendingEntity);
                    }
                }
            });
        }
        // Cleared without waiting for the asynchronous status check above.
        isShowing = false;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            stopTimer();
        }
    }

    void stopTimer() {
        // Observer registration follows the timer: stopTimer removes it and startTimer adds it
        // back.
        ActivityTracker.getInstance().removeUserObserver(this);
        if (timer != null && timerListener != null) {
            timer.stop();
            timer.removeTask(timerListener);
            timer = null;
            timerListener = null;
        }
    }

    /**
     * Replaces any running timer. Once currentCycle reaches the interval, the task stops the timer
     * and shows a dialog if the status check reports not commented.
     */
    void startTimer(final CommentEntity entity) {
        stopTimer();
        ActivityTracker.getInstance().addUserObserver(this);
        pendingEntity = entity;
        timer = new TimeMachine();
        timerListener = new TimeMachine.Task(entity.cycle) {
            @Override
            public void onTick(boolean newCycle, long seconds, long currentCycle, long totalCycle) {
                // An invalid user stops the timer, and no dialog is shown.
                if (!ActivityTracker.getInstance().getUser().isValid()) {
                    stopTimer();
                    return;
                }
                if (currentCycle >= this.interval) {
                    stopTimer();
                    checkCommentStatus(new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (!result.success()) {
                                new CommentDialog(ActivityTracker.getInstance()
                                        .getActivity(), entity).show();
                            }
                        }
                    });
                    // Cleared right after the asynchronous check is sent, before any dialog
                    // exists.
                    pendingEntity = null;
                }
            }
        };
        timer.addTask(timerListener);
        timer.start();
    }
}
