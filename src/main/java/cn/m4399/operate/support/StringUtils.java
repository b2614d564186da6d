/*
 * Text helpers: emptiness checks that treat null as empty, HTML to styled text, filling a format
 * with styled parts, and copying to the clipboard. formatStyled first fills the format with the
 * plain texts of the parts, then finds each text in the result and attaches its styles there.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    public static boolean allNotEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            // A null entry counts as empty, and no texts at all give true.
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text with HTML markup, as styled text.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence format(String html) {
        return Html.fromHtml(html);
    }

    @SafeVarargs
    public static CharSequence formatStyled(int formatId, Pair<String, CharacterStyle[]>... parts) {
        return formatStyled(ResUtils.getString(formatId), parts);
    }

    /**
     * Fills the format with the texts of the parts, each text carrying its part's styles.
     */
    @SafeVarargs
    public static CharSequence formatStyled(String format, Pair<String, CharacterStyle[]>... parts) {
        Object[] texts = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            texts[i] = parts[i].first;
        }
        // The parts fill the format's slots by position, so they must be given in the format's
        // order.
        String text = String.format(format, texts);
        SpannableString styled = new SpannableString(text);
        for (Pair<String, CharacterStyle[]> part : parts) {
            // Styles go at the first place the part's text appears anywhere in the filled string;
            // a text that cannot be found gets no styles.
            int start = text.indexOf(part.first);
            if (start < 0) {
                continue;
            }
            for (CharacterStyle style : part.second) {
                // A style object can mark only one span, so a style instance shared by two parts
                // ends up on the later part only.
                styled.setSpan(style, start, start + part.first.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return styled;
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) AppContext.context()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label.
        cm.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
