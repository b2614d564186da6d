/*
 * Shows a small floating window over the current top activity, added through that activity's
 * WindowManager as a sub-window tied to its decor view token. Callers build one with create() and
 * the chained setters, attach a content view, wire the buttons, then call show() or showDelayed().
 * The static sShowing flag lets only one banner be on screen at a time; a show() while it is set
 * puts the banner in BannerQueue, and each dismiss() of a shown banner takes the next one and
 * shows it. The negative-button countdowns and dismissDelayed() close the banner by posting
 * dismiss() after a delay.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.StatusBarCompat;

/**
 * Light banner window.
 * <p/>
 * The banner window is located in the top-right corner of the app.
 * <p/>
 * Banners requested while another one is showing are queued and shown one after another.
 * <p/>
 * The banner window has an animation for sliding in and is implemented with a {@link Handler}
 */
public class Banner {
    /**
     * Tick length for the countdowns, and the divisor that turns millisecond durations into whole
     * seconds.
     */
    private static final long ONE_SECOND_MS = 1000;
    /**
     * Preferences key counting how often the user closed a counted banner; setNegativeCountdown
     * stops raising it at MAX_CLOSE_COUNT.
     */
    public static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";
    public static final int MAX_CLOSE_COUNT = 3;

    /**
     * One parameter object reused by every show() of this instance, so an x set by setX or left by
     * an earlier show carries over.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private View contentView;
    private WindowManager windowManager;
    /**
     * Set by showDelayed; a timed banner keeps x at 0 instead of taking the default margin, and
     * gets a five-second auto-close when it is shown from the queue.
     */
    private boolean timed;
    /**
     * Static, so all banners share it: true while any banner's view is attached, and the gate that
     * sends further show() calls to the queue.
     */
    private static boolean sShowing;

    /**
     * Per-instance flag; dismiss() does nothing unless this instance's own view was added.
     */
    private boolean shown;
    /**
     * Slide mode of the most recent show() call on any banner; dismiss() reuses it for the queued
     * banner it shows next.
     */
    private static boolean sSlideIn;

    /**
     * Defaults to wrap-content size in the top end corner; the window animation is a style
     * resource looked up by name.
     */
    private Banner() {
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.END;

        layoutParams.windowAnimations = ResUtils.style("m4399AnimBanner");
    }

    /**
     * Steps the window from its start x toward dstX by width/8 every 20 ms, then snaps to dstX
     * once x reaches -1 or more. For width 800 starting at -800 the ticks give -700, -600 and so
     * on up to 0, which is replaced by dstX on the eighth update.
     */
    private void slideWindow(final int width, final int dstX) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int step = width;
                layoutParams.x = layoutParams.x + step / 8;
                layoutParams.x = layoutParams.x >= -1 ? dstX : layoutParams.x;
                try {
                    windowManager.updateViewLayout(contentView, layoutParams);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Keeps ticking until the snap to dstX has happened.
                if (layoutParams.x < -1) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 10);
    }

    /**
     * Create an Banner instance.
     *
     * @return the Banner instance.
     */
    public static Banner create() {
        return new Banner();
    }

    public Banner setWidth(int width) {
        layoutParams.width = width;
        return this;
    }

    public Banner setGravity(int gravity) {
        layoutParams.gravity = gravity;
        return this;
    }

    /**
     * Also the slide target; when left at 0 on an untimed banner, show() replaces it with the
     * margin dimension.
     */
    public Banner setX(int x) {
        layoutParams.x = x;
        return this;
    }

    /**
     * Only takes effect after setContentView; a null content view or an id not found in it is
     * ignored silently.
     */
    public Banner setButtonListener(int viewId, View.OnClickListener listener) {
        if (null != contentView) {
            View negative = contentView.findViewById(viewId);
            if (null != negative) {
                negative.setOnClickListener(listener);
            }
        }

        return this;
    }

    /**
     * Relabels the positive button only when btnName is non-empty, keeping the layout's text
     * otherwise; the listener is set either way.
     */
    public void setPositiveButton(Spanned btnName, View.OnClickListener listener) {
        if (null == contentView) {
            return;
        }

        TextView positive = (TextView) contentView.findViewById(
                ResUtils.id("m4399_ope_id_banner_action_positive"));
        if (null != positive) {
            if (!TextUtils.isEmpty(btnName)) {
                positive.setText(btnName);
            }
            positive.setOnClickListener(listener);
        }
    }

    public Banner setPositiveListener(View.OnClickListener listener) {
        return setButtonListener(ResUtils.id("m4399_ope_id_banner_action_positive"), listener);
    }

    public Banner setWindowAnimations(int resId) {
        layoutParams.windowAnimations = resId;
        return this;
    }

    /**
     * Update content view for banner.
     *
     * @param view content to be displayed for the banner.
     * @return the banner's self.
     */
    public Banner setContentView(View view) {
        contentView = view;
        return this;
    }

    /**
     * Empties the queue first, so the dismiss() below cannot pull a successor; the visible banner
     * is removed only when it is this instance.
     */
    public void dismissAll() {
        BannerQueue.getInstance().clear();

        dismiss();
    }

    /**
     * Shows a countdown on the negative button, using html as a format string with one placeholder
     * for the seconds left, and closes the banner when it runs out; contentView must already be
     * set. For leftTime 5000 the button reads 5, then 4, 3, 2 and 1 at one-second ticks; at the
     * fifth tick remaining is 1, so dismissDelayed(1000) closes the banner at about six seconds.
     */
    public Banner setNegativeCountdownHtml(final String html, final long leftTime) {
        final TextView negativeButton = (TextView) contentView.findViewById(
                ResUtils.id("m4399_ope_id_banner_action_negative"));
        if (negativeButton == null) {
            return this;
        }

        // Truncated to whole seconds: 2500 ms gives 2, and any value from 1 to 999 ms gives 0, for
        // which the runnable below neither updates the label nor closes the banner.
        final long seconds = leftTime / ONE_SECOND_MS;
        View.OnClickListener listener;
        if (leftTime > 0) {
            negativeButton.setText(Html.fromHtml(String.format(html,
                    seconds)));
            final Runnable runnable = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        negativeButton.setText(Html.fromHtml(String.format(html,
                                --remaining)));
                        negativeButton.postDelayed(this, ONE_SECOND_MS);

                    } else if (remaining == 1) {
                        // Stops further ticks; the label 1 stays up for one more second before
                        // dismissDelayed closes the banner.
                        negativeButton.removeCallbacks(this);
                        dismissDelayed(ONE_SECOND_MS);
                    }
                }
            };
            negativeButton.postDelayed(runnable, ONE_SECOND_MS);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancels the pending tick so neither label updates nor the scheduled close
                    // run after a manual close.
                    negativeButton.removeCallbacks(runnable);
                    dismiss();
                }
            };
        } else {
            // With no time left the text is set as given, without formatting or Html parsing, and
            // the button only closes the banner.
            negativeButton.setText(html);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Banner.this.dismiss();
                }
            };
        }

        negativeButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Update the content for negative button and set its listener.
     *
     * @param ms      count down duration, then the banner will be dismissed.
     * @param counter whether a click on the button increments the close counter.
     * @return the banner's self.
     */
    public Banner setNegativeCountdown(final long ms, final boolean counter) {
        // Same countdown as setNegativeCountdownHtml, but the label comes from a string resource
        // formatted with the seconds left, and a click can also raise the stored close counter;
        // contentView must already be set.
        final TextView negativeButton = (TextView) contentView.findViewById(
                ResUtils.id("m4399_ope_id_banner_action_negative"));
        if (null == negativeButton) {
            return this;
        }

        final long seconds = ms / ONE_SECOND_MS;
        negativeButton.setText(ResUtils.format(
                ResUtils.stringId("m4399_ope_close_count"),
                seconds));
        final Runnable runnable = new Runnable() {
            long remaining = seconds;

            @Override
            public void run() {
                if (remaining > 1) {
                    negativeButton.setText(ResUtils.format(
                            ResUtils.stringId("m4399_ope_close_count"),
                            --remaining));
                    negativeButton.postDelayed(this, ONE_SECOND_MS);

                } else if (remaining == 1) {
                    negativeButton.removeCallbacks(this);
                    dismissDelayed(ONE_SECOND_MS);
                }
            }
        };
        negativeButton.postDelayed(runnable, ONE_SECOND_MS);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With counter true the stored count rises by one per click up to MAX_CLOSE_COUNT:
                // a stored 2 becomes 3, and at 3 it stays 3.
                if (counter && Preferences.getInt(CLOSE_COUNTER_KEY, 0) < MAX_CLOSE_COUNT) {
                    Preferences.putInt2(CLOSE_COUNTER_KEY, Preferences.getInt(CLOSE_COUNTER_KEY, 0) + 1);
                }

                negativeButton.removeCallbacks(runnable);
                Banner.this.dismiss();
            }
        });

        return this;
    }

    /**
     * Delay millis to close.
     *
     * @param ms delay to close.
     * @return the banner.
     */
    public Banner dismissDelayed(long ms) {
        // Posting to the main looper lets this be called from any thread; dismiss() does nothing
        // if the banner is already closed by then.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, ms);
        return this;
    }

    /**
     * Delay millis to show.
     *
     * @param ms delay to show.
     * @return the banner.
     */
    public Banner showDelayed(long ms) {
        // Set before the delay, so that if another banner is on screen when the delay ends and
        // this one gets queued, dismiss() gives it the five-second auto-close.
        timed = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shown without slide-in; if it is queued instead, the slide mode is taken from
                // sSlideIn when it is dequeued.
                show(false);
            }
        }, ms);
        return this;
    }

    /**
     * Dismiss the banner window.
     *
     * @return the banner to be dismissed.
     */
    public Banner dismiss() {
        // Stops a second removal and stops a banner that never reached the screen from advancing
        // the queue.
        if (!shown) {
            return this;
        }

        if (null != windowManager && null != contentView) {
            try {
                windowManager.removeView(contentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both flags are cleared even if removeView failed, so the queue can still advance.
        sShowing = false;
        shown = false;

        // If the next banner's show() finds no live activity or no content view, that banner is
        // dropped and the rest of the queue waits for the next dismiss() of a shown banner.
        final Banner next = BannerQueue.getInstance().next();
        if (null != next) {
            next.show(sSlideIn);

            // If it's a timed banner, close it in 5 seconds.
            if (next.timed) {
                // Only banners taken from the queue get this timer; a timed banner shown directly
                // by showDelayed stays up until closed some other way.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (next.shown) {
                            next.dismiss();
                        }
                    }
                }, 5 * ONE_SECOND_MS);
            }
        }

        return this;
    }

    /**
     * Show the banner window.
     *
     * @param slideIn whether the banner slides in from the left.
     * @return the banner.
     */
    @SuppressLint("WrongConstant")
    public Banner show(boolean slideIn) {
        // Lookup, layout and addView share one try, so a failure is logged and leaves the banner
        // unshown with its flags unchanged.
        try {
            // Recorded before any early return, so even a call that only enqueues changes the
            // slide mode the queue uses later.
            sSlideIn = slideIn;

            Activity activity = ActivityTracker.getInstance().getActivity();
            // Without content or a live top activity the call returns without queueing, so the
            // banner is dropped.
            if (null == contentView || !ActivityUtils.isAlive(activity)) {
                return this;
            }

            // Fetched before the queue check and fetched again when a queued banner is shown, so
            // each show() uses the window manager of the activity on top at that call.
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (sShowing) {
                BannerQueue.getInstance().enqueue(this);
                return this;
            }

            if (null == windowManager) {
                return this;
            }

            // A panel attached to the token set below. The token comes from the top activity's
            // decor view.
            layoutParams.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW;

            // The banner never takes input focus, so key input stays with the activity;
            // FLAG_LAYOUT_NO_LIMITS lets the window sit partly outside the screen, as at the slide
            // start position.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.token = activity.getWindow().getDecorView().getWindowToken();

            final int width = activity.getResources().getDimensionPixelOffset(ResUtils.dimenId("m4399_ope_banner_width"));

            // x is defaulted only while it is still 0, so a value from setX or from an earlier
            // show is kept, and timed banners stay at 0.
            if (layoutParams.x == 0 && !timed) {
                layoutParams.x = activity.getResources().getDimensionPixelOffset(
                        ResUtils.dimenId("m4399_ope_banner_margin_left"));
            }

            // Captured before the slide offset overwrites x; slideWindow steps back to it.
            final int dstX = layoutParams.x;
            if (sSlideIn) {
                // Starts one full banner width away (x = -width) so slideWindow can step it to
                // dstX.
                layoutParams.x = -width;
            }
            // y is recomputed on every show from the same margin dimension used for the default x,
            // before any status bar offset.
            layoutParams.y = activity.getResources().getDimensionPixelOffset(
                    ResUtils.dimenId("m4399_ope_banner_margin_left"));

            // In portrait, move down below the status bar on notched devices and on the ZTE A7000.
            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                if (StatusBarCompat.getNotchHeight() != 0) {
                    layoutParams.y += StatusBarCompat.getStatusBarHeight(activity);
                } else if(DeviceInfo.model.equals("ZTE A7000")){
                    layoutParams.y += StatusBarCompat.getStatusBarHeight(activity);
                }
            }
            // The title carries the current time in milliseconds as a label for this window.
            layoutParams.setTitle("BannerNotification:" + System.currentTimeMillis());

            windowManager.addView(contentView, layoutParams);

            if (sSlideIn) {
                slideWindow(width, dstX);
            }
            // Set only after addView succeeded; if it threw, the catch skips these, so later
            // show() calls are not blocked.
            sShowing = true;
            shown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

}
