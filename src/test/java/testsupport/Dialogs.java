package testsupport;

import static testsupport.StubServerProcess.await;

import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

import org.robolectric.shadows.ShadowDialog;

/**
 * The operate SDK's dialogs as a player sees them: found by their title, tapped by view id name.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /** Waits until the latest dialog shows a view with this text in the named view. */
    public static Dialog awaitShown(final String idName, final String text) throws Exception {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && text.equals(text(dialog, idName));
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until a showing dialog, the latest such, shows this text in the named view; other
     * dialogs (the float ball's) may have opened over it.
     */
    public static Dialog awaitShowing(final String idName, final String text) throws Exception {
        await(() -> showing(idName, text) != null);
        return showing(idName, text);
    }

    private static Dialog showing(String idName, String text) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && text.equals(text(dialog, idName))) {
                found = dialog;
            }
        }
        return found;
    }

    /**
     * The latest dialog shown that holds the named view (other dialogs, such as the float ball's,
     * may have opened after it), or null.
     */
    public static Dialog withView(String idName) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(ResUtils.id(idName)) != null) {
                found = dialog;
            }
        }
        return found;
    }

    public static String text(Dialog dialog, String idName) {
        TextView view = dialog.findViewById(ResUtils.id(idName));
        return view == null ? null : view.getText().toString();
    }

    public static void tap(Dialog dialog, String idName) {
        dialog.findViewById(ResUtils.id(idName)).performClick();
    }
}
