/*
 * Finds and drives dialogs that Robolectric recorded as shown, looking views up by resource id
 * name through ResUtils.id. Both awaitShown methods poll shown() while the main looper idles, and
 * shown() walks the shown list from newest to oldest. text() and tap() then read or click a named
 * view of the dialog found.
 */
package testsupport;

import static testsupport.StubServerProcess.await;

import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The operate SDK's dialogs as a player sees them: found by their title, tapped by view id name.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /** Waits until a dialog of this type (a web page's, say) shows, and gives the latest one. */
    public static <T extends Dialog> T awaitShown(final Class<T> type) throws Exception {
        // A one-element array lets the lambda hand out the dialog it found, since a lambda can
        // only capture effectively final locals.
        final Dialog[] found = new Dialog[1];
        await(() -> (found[0] = shown(type, null, null)) != null);
        return type.cast(found[0]);
    }

    /**
     * Waits until a showing dialog shows this text in the named view, and gives the latest such
     * dialog (others, such as the float ball's preloaded user center, may have shown since).
     */
    public static Dialog awaitShown(final String idName, final String text) throws Exception {
        final Dialog[] found = new Dialog[1];
        await(() -> (found[0] = shown(Dialog.class, idName, text)) != null);
        return found[0];
    }

    private static Dialog shown(Class<? extends Dialog> type, String idName, String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walking backwards makes the newest match win.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // With text null the view is never looked up, so any showing dialog of the type
            // matches.
            if (dialog.isShowing() && type.isInstance(dialog) && (text == null || text.equals(text(dialog, idName)))) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The latest dialog shown that holds the named view (other dialogs, such as the float ball's,
     * may have opened after it), or null.
     */
    public static Dialog withView(String idName) {
        Dialog found = null;
        // Unlike shown(), this does not check isShowing, so a dismissed dialog holding the view
        // can still be returned; the forward loop overwrites found, so the last match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(ResUtils.id(idName)) != null) {
                found = dialog;
            }
        }
        return found;
    }

    public static String text(Dialog dialog, String idName) {
        TextView view = dialog.findViewById(ResUtils.id(idName));
        // Null when the dialog lacks the view, so shown() skips such dialogs instead of failing.
        return view == null ? null : view.getText().toString();
    }

    public static void tap(Dialog dialog, String idName) {
        // The dialog must hold the named view; findViewById gives null otherwise and the click
        // throws.
        dialog.findViewById(ResUtils.id(idName)).performClick();
    }
}
