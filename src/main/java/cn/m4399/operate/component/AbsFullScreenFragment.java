/*
 * Lets a page turn the status bar off or on for its host activity's window, and set text on one of
 * its views by id. Both helpers do nothing when there is nothing to act on.
 */
package cn.m4399.operate.component;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * A page of the SDK that can take the whole screen, status bar included.
 */
public abstract class AbsFullScreenFragment extends AbsFragment {

    /**
     * @param mode 1 hides the status bar for the page, 0 shows it.
     */
    protected void setScreenMode(int mode) {
        // A fragment that is not attached has no window to change, so the call does nothing.
        if (getActivity() == null) {
            return;
        }
        // Any mode other than 1 clears the full-screen flag.
        if (mode == 1) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void setText(int id, CharSequence text) {
        View view = findView(id);
        // If no view is found, or the view is not a TextView, the text is silently dropped.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
