/*
 * Adds a hidden, tagged text line to the top center of an activity's content view, then shows it
 * for three seconds at a time. showHint and hideHint do nothing until attach has found or created
 * a hint. The hint, and the timer that hides it again, belong to the last activity attached.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;

/**
 * A line at the top of the game's screen that tells the player the ball is hidden and when it
 * comes back; it shows for a few seconds.
 */
class HintWindow {
    private static final String TAG = "m4399_ope_fab_hint";
    private static final long SHOW_MS = 3000;

    private TextView hint;
    /**
     * A single Runnable instance is used, so removeCallbacks can cancel the pending hide before a
     * new one is posted.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hideHint();
        }
    };

    /**
     * Puts the hint, hidden, on the activity's content; an activity keeps one hint however often
     * it is attached.
     */
    void attach(Activity activity) {
        // A dying activity gets no hint, and the previously attached hint, if any, stays in use.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The tag finds a hint from an earlier attach, so attaching twice never stacks two lines.
        View old = content.findViewWithTag(TAG);
        if (old instanceof TextView) {
            hint = (TextView) old;
            return;
        }
        hint = new TextView(activity);
        hint.setTag(TAG);
        hint.setText(ResUtils.stringId("m4399_ope_fab_hide_hint"));
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(13);
        hint.setBackgroundColor(0xB3000000);
        int padding = ResUtils.dpToPx(10f);
        hint.setPadding(padding, padding / 2, padding, padding / 2);
        // Starts hidden; only showHint makes it visible.
        hint.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = ResUtils.dpToPx(24f);
        content.addView(hint, lp);
    }

    void showHint() {
        if (hint == null) {
            return;
        }
        // Restarts the timer: showing the hint at 0 s and again at 2 s hides it at 5 s, not at 3
        // s.
        hint.removeCallbacks(hider);
        hint.setVisibility(View.VISIBLE);
        hint.postDelayed(hider, SHOW_MS);
    }

    void hideHint() {
        if (hint == null) {
            return;
        }
        // Cancels any pending hide so it cannot run again later.
        hint.removeCallbacks(hider);
        hint.setVisibility(View.GONE);
    }
}
