/*
 * Turns html into styled text and swaps every URLSpan for a LabelSpan. A tap on a LabelSpan
 * reaches the listener set by setOnALabelClick, not a browser. The text's color, size and line
 * spacing are set in the same call, so each setContent call fully restyles the view.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Shows html text whose links ({@code <a href>} labels) are reported on a tap, instead of being
 * opened: the listener gets the link's url.
 */
public class AlignTextView extends TextView {
    private ResultCallback<String> labelClickListener;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param html        The text, in html.
     * @param colorId     The color resource of the text; 0 keeps the current color.
     * @param lineSpacing Space between lines, in dp.
     * @param textSize    In sp.
     */
    @SuppressWarnings("deprecation")
    public void setContent(String html, int colorId, float lineSpacing, int textSize) {
        if (colorId != 0) {
            setTextColor(getResources().getColor(colorId));
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // The dp value is converted to pixels and added between lines; for example, 2 dp at a
        // density of 3 adds 6 px, with the multiplier left at 1.0.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing,
                getResources().getDisplayMetrics()), 1.0f);

        // A null html string is shown as empty text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        // Each link keeps its exact start and end, but the old span is removed first, so a tap is
        // handled only by the LabelSpan and not by URLSpan's default opening of the url.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new LabelSpan(span.getURL()), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // ClickableSpans receive taps only when a link movement method is set.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnALabelClick(ResultCallback<String> listener) {
        // Passing null turns link taps into no-ops, because onClick checks for a listener.
        labelClickListener = listener;
    }

    private class LabelSpan extends ClickableSpan {
        private final String url;

        LabelSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (labelClickListener != null) {
                // The listener receives AlResult.OK carrying the link's url as its data.
                labelClickListener.onResult(new AlResult<String>(AlResult.OK, url));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Links are drawn in the theme's link color, with no underline.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
