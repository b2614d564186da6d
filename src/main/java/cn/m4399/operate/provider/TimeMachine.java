/*
 * Drives periodic SDK work from a main-thread Handler: a self-reposting runnable calls tick once a
 * second, and tick hands each task the seconds since the clock started and since the last tick.
 * start hooks the application's activity lifecycle to count started activities. It pauses when
 * that count drops to 0, resumes when it rises from 0, and tells the listeners at each change.
 * Tasks and listeners are copied before each pass, so they may add or remove themselves while
 * being called.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's clock while the game runs: it ticks its tasks once a period while the game is in the
 * foreground, and tells its listeners when the game goes to the background and comes back.
 * Going to the background also ticks the tasks once, with the time since their last tick, but not
 * as a time-out.
 */
public class TimeMachine {
    private static final int PERIOD_SECS = 1;

    /**
     * Bound to the main looper, so the ticker always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Task> tasks = new ArrayList<>();
    private final List<ActionListener> listeners = new ArrayList<>();
    private boolean started;
    /**
     * Guards resume and pause, so the ticker is never posted twice and the pause tick is never
     * sent twice.
     */
    private boolean running;
    /**
     * Counts the game's activities that are started but not stopped. Moving between activities
     * starts the new one before stopping the old, so the count stays above 0.
     */
    private int visible;
    private long startTime;
    /**
     * Advances in whole seconds only, so the leftover fraction carries into the next tick.
     */
    private long lastTick;
    private Application application;
    private ActivityLifecycleAdapter lifecycle;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick(true);
            // Posted again after each tick; pause and stop break the chain with removeCallbacks.
            handler.postDelayed(this, PERIOD_SECS * 1000L);
        }
    };

    public void addListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    public void removeTask(Task task) {
        tasks.remove(task);
    }

    /**
     * Starts ticking, from the game's activity on top, and follows the game to the background and
     * back; once, until stopped.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        startTime = SystemClock.elapsedRealtime();
        Activity activity = ActivityTracker.getInstance().getActivity();
        // With no activity yet, no lifecycle is followed, and the clock ticks without pausing
        // until it is stopped.
        if (activity != null) {
            // The game's activity is on screen when the clock starts.
            visible = 1;
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(lifecycle = new ActivityLifecycleAdapter() {
                @Override
                public void onActivityStarted(Activity a) {
                    // Only the step from 0 to 1 counts as coming back. The listeners hear of it
                    // before ticking resumes.
                    if (visible++ == 0) {
                        dispatch(Action.APP_FOREGROUND);
                        resume();
                    }
                }

                @Override
                public void onActivityStopped(Activity a) {
                    // Ticks once more before the listeners hear of the background, so tasks get
                    // the last partial run of seconds first.
                    if (--visible == 0) {
                        pause();
                        dispatch(Action.APP_BACKGROUND);
                    }
                }
            });
        }
        resume();
    }

    /**
     * Stops ticking and no longer follows the game; the clock may then be started again.
     */
    public void stop() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycle);
            application = null;
        }
        handler.removeCallbacks(ticker);
        running = false;
        started = false;
    }

    private void resume() {
        if (!running) {
            running = true;
            // Resetting here means seconds spent in the background never reach a task's elapsed,
            // though passed still counts them.
            lastTick = SystemClock.elapsedRealtime();
            handler.postDelayed(ticker, PERIOD_SECS * 1000L);
        }
    }

    private void pause() {
        if (running) {
            running = false;
            handler.removeCallbacks(ticker);
            tick(false);
        }
    }

    private void tick(boolean isTimeOut) {
        long now = SystemClock.elapsedRealtime();
        // For example, lastTick 0 and now 2500 ms give elapsed 2 and lastTick 2000. A tick at 3600
        // then gives 1, keeping 600 ms for later.
        long elapsed = (now - lastTick) / 1000L;
        lastTick += elapsed * 1000L;
        // Counts from start on the real-time clock, background time included.
        long passed = (now - startTime) / 1000L;
        // Iterates over a copy, so a task may remove itself from inside onTick.
        for (Task task : new ArrayList<>(tasks)) {
            task.onTick(isTimeOut, PERIOD_SECS, passed, elapsed);
        }
    }

    private void dispatch(Action action) {
        for (ActionListener listener : new ArrayList<>(listeners)) {
            listener.onAction(action);
        }
    }

    /**
     * What the game did that the listeners hear of.
     */
    public enum Action {
        APP_FOREGROUND, APP_BACKGROUND
    }

    public interface ActionListener {
        void onAction(Action action);
    }

    /**
     * A job that runs every interval seconds; it counts the seconds the ticks bring in itself.
     */
    public abstract static class Task {
        /**
         * In seconds; subclasses compare it with accumulated, which they add the ticks' elapsed
         * seconds to themselves.
         */
        protected final int interval;
        protected long accumulated;

        public Task(int interval) {
            this.interval = interval;
        }

        /**
         * @param isTimeOut true for the clock's own ticks, false for the one going to the background
         * @param period    the clock's period, in seconds
         * @param passed    the seconds since the clock started
         * @param elapsed   the seconds since the last tick
         */
        public abstract void onTick(boolean isTimeOut, long period, long passed, long elapsed);
    }
}
