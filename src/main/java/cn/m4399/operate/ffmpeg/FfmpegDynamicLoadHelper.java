/*
 * Starts the native library loader as soon as it is built and turns its single result into a
 * shared status that any number of callers can wait on. Status changes go through an Observable
 * holder. Each load call adds an observer that is told the current status at once and again on
 * every change, so a caller that arrives after loading has finished still gets its result
 * immediately. Only SUCCESS or FAILURE leads to a callback, mapped to AlResult.OK or BAD.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * FFMpeg dynamic load helper.
 */
public class FfmpegDynamicLoadHelper {
    private final FfmpegLoader loader;
    private final StatusHolder status = new StatusHolder();

    public FfmpegDynamicLoadHelper(Activity activity) {
        loader = new FfmpegLoader(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // The loader's callback is the only place that sets a terminal status.
                status.setStatus(result.success() ? Status.SUCCESS : Status.FAILURE);
            }
        });
        // Loading begins in the constructor, before any load call is made.
        start();
    }

    private void start() {
        status.setStatus(Status.STARTED);
        loader.start();
    }

    public void load(ResultCallback<Void> callback) {
        loadWithDialog(true, callback);
    }

    public void loadWithDialog(final boolean showDialog, final ResultCallback<Void> callback) {
        // The dialog is shown only when asked for, and the same observer dismisses it once the
        // status is terminal.
        if (showDialog) loader.showProgress();
        status.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Status local = status.getStatus();
                // NOT_START and STARTED are ignored, so the caller hears nothing until loading
                // ends.
                if (local == Status.SUCCESS || local == Status.FAILURE) {
                    if (showDialog) loader.dismissProgress();
                    callback.onResult(local == Status.SUCCESS ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }

    private enum Status {
        NOT_START, STARTED, FAILURE, SUCCESS,
    }

    private static class StatusHolder extends Observable {
        private Status status;

        public StatusHolder() {
            status = Status.NOT_START;
        }

        public synchronized Status getStatus() {
            return this.status;
        }

        public synchronized void setStatus(Status status) {
            this.status = status;
            // Without setChanged, notifyObservers would not call any observer.
            setChanged();
            notifyObservers(status);
        }

        @Override
        public synchronized void addObserver(Observer o) {
            // Calling update right after registering gives late callers the current status; it
            // runs on the caller's thread while the holder's lock is held.
            super.addObserver(o);
            // Notify the new observer of the current status.
            o.update(StatusHolder.this, this.status);
        }
    }
}
