/*
 * Draws a floating tip bubble: a white rounded body with a triangular arrow on one edge, then an
 * optional title, wrapped content rows, a close icon in the top-right corner and, when not
 * collapsed, a counter of waiting tips. The static layoutLines and measureTitle first store
 * wrapped lines and offsets on the tip, which measureHeight and onMeasure turn into a size of
 * maxWidth by the computed height. Drawing shares one paint and the textY cursor, so onDraw resets
 * textY and then draws the title, text, icon and counter in that order, with each step restyling
 * the paint and moving textY down. The hit rectangles filled while drawing are what onTouchEvent
 * tests on ACTION_DOWN; isCollapsed, getCount, hasPending and the click hooks are defaults that a
 * subclass overrides.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
class BubbleView extends View {
    /**
     * Static, and reassigned from string resources by every constructor. nextText is the format
     * string for the counter, and the static wrapWithLookText appends clickLookText, so a
     * BubbleView must be constructed before closeable tips are laid out.
     */
    private static String nextText;
    private static String clickLookText;

    /**
     * One paint is reused for every draw step, and each step sets its own color, alpha and text
     * size first, so the order of the setXxxPaint calls decides the style of what follows.
     */
    final Paint paint;
    final Theme theme;
    final Anchor anchor;

    /**
     * The tip being shown. Null means nothing is drawn, the view measures to zero and touches are
     * ignored. Its lines, lineSpacing, linesHeight and titleOffset must already be filled by
     * layoutLines and measureTitle.
     */
    Tips.PopConfig tip;

    private Tips.DismissListener listener;

    /**
     * Reused geometry objects. iconRect, lookRect and nextRect are enlarged hit areas written in
     * onDraw and read in onTouchEvent, so touches are matched against the last drawn frame.
     */
    private final RectF bubbleRect = new RectF();
    private final Path arrowPath = new Path();
    private final Rect iconRect = new Rect();
    private final Rect lookRect = new Rect();
    private final Rect nextRect = new Rect();

    /**
     * Vertical cursor in view pixels for the next row of text. onDraw resets it, and each drawing
     * step reads and advances it.
     */
    private int textY;

    BubbleView(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        anchor = new Anchor();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        nextText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_next"));
        clickLookText = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_click_look"));
    }

    static ThemeBuilder newBuilder(Context context) {
        return new ThemeBuilder(context);
    }

    /**
     * The body is the view inset by the anchor margins, which are non-zero only on the arrow side,
     * so the arrow has room outside the body; arrowSize also serves as the corner radius.
     */
    private void drawBubble(Canvas canvas) {
        resetPaint();
        bubbleRect.set(anchor.left,
                anchor.top,
                getWidth() - anchor.right,
                getHeight() - anchor.bottom);
        canvas.drawRoundRect(bubbleRect, theme.dimens.arrowSize, theme.dimens.arrowSize, paint);

        // 绘制箭头
        float arrowX, arrowY;
        float L1x, L1y, L2x, L2y;

        // scaleX and scaleY place the arrow tip as a fraction of the view size. Each branch then
        // pins the tip to its own edge and puts the two base points arrowSize inward, half of
        // arrowDiagonal to either side. Example: width 600, scaleX 0.5, side 3 gives a tip at
        // (300, 0) with the base at y = arrowSize.
        arrowX = anchor.scaleX * getWidth();
        arrowY = anchor.scaleY * getHeight();
        if (anchor.side == 2) {
            // Right
            arrowX = getWidth();
            L1x = arrowX - theme.dimens.arrowSize;
            L1y = arrowY - (theme.dimens.arrowDiagonal >> 1);
            L2x = arrowX - theme.dimens.arrowSize;
            L2y = arrowY + (theme.dimens.arrowDiagonal >> 1);
        } else if (anchor.side == 1) {
            // Left
            arrowX = 0;
            L1x = arrowX + theme.dimens.arrowSize;
            L1y = arrowY - (theme.dimens.arrowDiagonal >> 1);
            L2x = arrowX + theme.dimens.arrowSize;
            L2y = arrowY + (theme.dimens.arrowDiagonal >> 1);
        } else if (anchor.side == 3) {
            // Top
            arrowY = 0;
            L1x = arrowX - (theme.dimens.arrowDiagonal >> 1);
            L1y = arrowY + theme.dimens.arrowSize;
            L2x = arrowX + (theme.dimens.arrowDiagonal >> 1);
            L2y = arrowY + theme.dimens.arrowSize;
        } else {
            // Bottom
            arrowY = getHeight();
            // Any side other than 1, 2 or 3, including 4, takes this bottom-edge shape.
            L1x = arrowX - (theme.dimens.arrowDiagonal >> 1);
            L1y = arrowY - theme.dimens.arrowSize;
            L2x = arrowX + (theme.dimens.arrowDiagonal >> 1);
            L2y = arrowY - theme.dimens.arrowSize;
        }

        // The path is a field reused across frames, so it must be reset or the triangles from
        // earlier frames would pile up.
        arrowPath.reset();
        arrowPath.moveTo(arrowX, arrowY);
        arrowPath.lineTo(L1x, L1y);
        arrowPath.lineTo(L2x, L2y);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }

    /**
     * Wrapping measures with the paint's current text size, so callers set the text paint first.
     * linesHeight counts a rowGap only between rows: with textSize 36, rowGap 24 and three lines
     * it is 36*3 + 24*2 = 156. lineSpacing is one row plus its gap, which contentHeight adds for
     * the counter row.
     */
    static void layoutLines(Tips.PopConfig tip, Paint paint, Theme.Dimens dimens) {
        String[] lines;

        if (tip.closeable) {
            lines = wrapWithLookText(tip, paint, dimens.textWidth);
        } else {
            lines = wrapText(tip, paint, dimens.textWidth);
        }

        tip.lines = lines;
        tip.lineSpacing = dimens.textSize + dimens.rowGap;
        tip.linesHeight = dimens.textSize * lines.length + dimens.rowGap * (lines.length - 1);
    }

    /**
     * titleOffset is the vertical space the title takes: titleTextSize plus titleGap when a title
     * is present, otherwise 0.
     */
    static void measureTitle(Tips.PopConfig tip, Theme.Dimens dimens) {
        int offset = 0;

        if (StringUtils.isNotEmpty(tip.title)) {
            offset += dimens.titleTextSize + dimens.titleGap;
        }

        tip.titleOffset = offset;
    }

    /**
     * The comparisons are strict, so a point exactly on a border is outside, and a Rect that was
     * never set (all zero) matches nothing.
     */
    private boolean contains(Rect rect, float x, float y) {
        return x > rect.left
                && x < rect.right
                && y > rect.top
                && y < rect.bottom;
    }

    /**
     * The icon is a square of side iconInset, placed iconInset in from the top-right of the body.
     * Example: width 600, iconInset 24 and anchor.right 0 give a horizontal span of 552 to 576.
     * The hit area grows by touchPadding on every side.
     */
    private void drawIcon(Canvas canvas) {
        int iconLeft = getWidth() - theme.dimens.iconInset * 2 - anchor.right;
        int iconTop = theme.dimens.iconInset + anchor.top;
        int iconRight = getWidth() - theme.dimens.iconInset - anchor.right;
        int iconBottom = theme.dimens.iconInset * 2 + anchor.top;

        theme.icons.icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        iconRect.set(
                iconLeft - theme.dimens.touchPadding,
                iconTop - theme.dimens.touchPadding,
                iconRight + theme.dimens.touchPadding,
                iconBottom + theme.dimens.touchPadding);

        theme.icons.icon.draw(canvas);
    }


    /**
     * The link text joins the last row when the combined width stays under maxWidth; otherwise it
     * becomes a row of its own. An empty wrap is returned as is, without any link text.
     */
    private static String[] wrapWithLookText(Tips.PopConfig tip, Paint paint, int maxWidth) {
        String[] lines = wrapText(tip, paint, maxWidth);
        if (lines.length == 0) {
            return lines;
        }

        String last = lines[lines.length - 1];
        if (paint.measureText(last + clickLookText) < maxWidth) {
            // Append into the last row.
            lines[lines.length - 1] = last + clickLookText;
        } else {
            String[] newLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            newLines[lines.length] = clickLookText;
            lines = newLines;
        }

        return lines;
    }

    /**
     * Greedy wrapping by characters. From start it tries the whole remainder and shortens end one
     * character at a time until the slice fits, then begins the next row there. Word boundaries
     * and newlines get no special handling. If even one character is wider than maxWidth, end
     * falls back to start, the loop stops and the rest of the content is not returned.
     */
    private static String[] wrapText(Tips.PopConfig tip, Paint paint, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        int end = tip.content.length();

        // Shrink the end until the rest fits, then continue after it.
        while (start < end) {
            if (paint.measureText(tip.content, start, end) <= maxWidth) {
                lines.add(tip.content.substring(start, end));
                start = end;
                end = tip.content.length();
            } else {
                end--;
            }
        }

        String[] ret = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            ret[i] = lines.get(i);
        }
        lines.clear();

        return ret;
    }

    /**
     * Every row except the last is drawn with the text paint, and textY advances by textSize plus
     * rowGap per row. The last row is handled on its own because, for closeable tips, it carries
     * the click-look text in the highlight style.
     */
    private void drawTip(Canvas canvas) {
        float textWidth;
        String lineChars;
        int drawY;

        if (!StringUtils.isNotEmpty(tip.title)) {
            // Without a title the first row starts lower, because textY is scaled by 1.5: a start
            // of 48 becomes 72. textY includes anchor.top, so a top arrow also enlarges this
            // shift.
            textY *= 1.5;
        }

        setTextPaint();
        for (int i = 0, count = tip.lines.length - 1; i < count; i++) {
            lineChars = tip.lines[i];

            drawY = textY + theme.dimens.textSize;
            canvas.drawText(lineChars, theme.dimens.padding + anchor.left, drawY, paint);
            textY = drawY + theme.dimens.rowGap;
        }

        // This check is needed for the last-row access below; the loop above already runs zero
        // times when there are no lines.
        if (tip.lines.length == 0) {
            return;
        }

        lineChars = tip.lines[tip.lines.length - 1];
        drawY = textY + theme.dimens.textSize;

        if (tip.closeable) {
            lineChars = lineChars.substring(0, lineChars.length() - 4);
            textWidth = paint.measureText(lineChars);

            // Draw the click-look text.
            setLookPaint();
            // The link text starts right where the measured plain part of the row ends, drawn in
            // the highlight color at full alpha.
            canvas.drawText(clickLookText, theme.dimens.padding + textWidth + anchor.left, drawY,
                    paint);

            // Note: Round down.
            int left = (int) (theme.dimens.padding + textWidth + anchor.left);
            int right = (int) (left + paint.measureText(clickLookText));
            // The hit area runs from the top of the row (textY) down to touchPadding below the
            // baseline, widened by touchPadding to the left and right.
            lookRect.set(
                    left - theme.dimens.touchPadding,
                    textY,
                    right + theme.dimens.touchPadding,
                    drawY + theme.dimens.touchPadding);
        }

        // 绘制剩余文字
        setTextPaint();
        canvas.drawText(lineChars, theme.dimens.padding + anchor.left, drawY, paint);

        // Record the next line position.
        textY = drawY + theme.dimens.rowGap;
    }

    /**
     * Title plus text rows. When the bubble is not collapsed, one more lineSpacing is reserved for
     * the counter row.
     */
    private float contentHeight() {
        float height;

        if (isCollapsed()) {
            height = tip.linesHeight + tip.titleOffset;
        } else {
            height = tip.linesHeight + tip.titleOffset + tip.lineSpacing;
        }

        return height;
    }

    /**
     * The left edge comes from the width of the unformatted nextText, not the formatted string, so
     * the position stays fixed while the count changes.
     */
    private void drawCounter(Canvas canvas) {
        if (isCollapsed()) {
            return;
        }

        String remain = String.format(nextText, getCount());
        setCountPaint();
        int left = (int) (getWidth() - anchor.right - theme.dimens.counterInset - paint
                .measureText(nextText));
        int drawY = textY + theme.dimens.textSize;
        // When the view sits at exactly minHeight, the counter baseline is pinned padding above
        // the bottom instead of following the text cursor.
        if (getHeight() == theme.dimens.minHeight) {
            drawY = getHeight() - theme.dimens.padding;
        }
        canvas.drawText(remain, left, drawY, paint);

        // Note: Round down.
        int right = (int) (left + paint.measureText(remain));
        // The hit area starts at the current row top and reaches touchPadding past the baseline
        // and past both ends of the text.
        nextRect.set(left - theme.dimens.touchPadding,
                textY,
                right + theme.dimens.touchPadding,
                drawY + theme.dimens.touchPadding);
    }

    private void drawTitle(Canvas canvas) {
        if (!StringUtils.isNotEmpty(tip.title)) {
            return;
        }

        setTitlePaint();

        int drawY = textY + theme.dimens.titleTextSize;
        canvas.drawText(tip.title, theme.dimens.padding + anchor.left, drawY, paint);
        textY = drawY + theme.dimens.titleGap;
    }

    /**
     * The body is always opaque white, whatever the theme colors are.
     */
    private void resetPaint() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }

    void setListener(Tips.DismissListener listener) {
        this.listener = listener;
    }

    /**
     * The text is drawn at alpha 128 and the counter at 66, while the title and link use 255, all
     * out of 255.
     */
    void setTextPaint() {
        paint.setColor(theme.colors.text);
        paint.setAlpha(128);
        paint.setTextSize(theme.dimens.textSize);
    }

    void setCountPaint() {
        paint.setColor(theme.colors.count);
        paint.setAlpha(66);
        paint.setTextSize(theme.dimens.textSize);
    }

    void setTitlePaint() {
        paint.setTextSize(theme.dimens.titleTextSize);
        paint.setColor(theme.colors.highlight);
        paint.setAlpha(255);
    }

    private void setLookPaint() {
        paint.setTextSize(theme.dimens.textSize);
        paint.setColor(theme.colors.highlight);
        paint.setAlpha(255);
    }

    /**
     * Hooks for a tap on the icon and on the counter. They are empty here, so a plain bubble does
     * nothing; WindowBubbleView overrides both.
     */
    void onNextClicked(boolean moveToNext) {

    }

    void onDismissed(boolean clicked) {

    }

    /**
     * A tap on the click-look text goes to the dismiss listener, if one is set.
     */
    private void notifyClick() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    boolean isCollapsed() {
        return false;
    }

    int getCount() {
        return 0;
    }

    boolean hasPending() {
        return false;
    }

    /**
     * Content plus padding above and below. Below minHeight, a titled tip is raised to minHeight,
     * while an untitled one only gains one more padding. Top and bottom arrows add arrowSize.
     * Example: padding 48, minHeight 255, no title, contentHeight 36 gives 132, then 180, then 204
     * with a top arrow of 24.
     */
    int measureHeight() {
        if (tip == null) {
            return 0;
        }

        int h = (int) (contentHeight() + theme.dimens.padding * 2);
        if (h < theme.dimens.minHeight) {
            if (StringUtils.isNotEmpty(tip.title)) {
                h = theme.dimens.minHeight;
            } else {
                h += theme.dimens.padding;
            }
        }
        // Top or bottom arrow
        if (anchor.side == 3 || anchor.side == 4) {
            h += theme.dimens.arrowSize;
        }

        return h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tip == null) {
            return;
        }

        // textY must be reset after the body is drawn and before the title. Each later step reads
        // and advances it, so the counter row lands where drawTip left off.
        drawBubble(canvas);

        // 行的起点
        textY = anchor.top + theme.dimens.padding;
        drawTitle(canvas);
        drawTip(canvas);

        drawIcon(canvas);

        drawCounter(canvas);
    }

    /**
     * The parent's modes are kept but the sizes are replaced: 0 by 0 without a tip, otherwise
     * maxWidth by measureHeight(). Under AT_MOST or EXACTLY, super.onMeasure adopts these sizes as
     * they are.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth;
        int measuredHeight;

        if (tip == null) {
            measuredWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.getMode(widthMeasureSpec));
            measuredHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.getMode(heightMeasureSpec));
        } else {
            measuredWidth =
                    MeasureSpec.makeMeasureSpec(theme.dimens.maxWidth,
                            MeasureSpec.getMode(widthMeasureSpec));
            measuredHeight = MeasureSpec.makeMeasureSpec(measureHeight(),
                    MeasureSpec.getMode(heightMeasureSpec));
        }

        super.onMeasure(measuredWidth, measuredHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed while a tip is shown. Only ACTION_DOWN is tested, in this
        // priority: the icon, then the link area for closeable tips, then the counter when tips
        // are pending.
        if (tip == null) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            if (contains(iconRect, x, y)) {
                onNextClicked(true);
            } else if (tip.closeable && contains(lookRect, x, y)) {
                notifyClick();
            } else if (hasPending() && contains(nextRect, x, y)) {
                onDismissed(true);
            }
        }

        return true;
    }

    /**
     * Holds the edge that carries the arrow and the margins that keep the body clear of it. After
     * setAnchor exactly one margin is non-zero.
     */
    static class Anchor {
        // 1: left, 2: right, 3: top, 4: bottom
        int side;

        int left;
        int top;
        int right;
        int bottom;

        /**
         * The arrow tip position as a fraction of the view width and height; drawBubble uses only
         * the axis along the arrow's edge.
         */
        float scaleX;
        float scaleY;

        void setScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        /**
         * Any side other than 1, 3 or 4 is treated as right, so the margin goes to right.
         */
        void setAnchor(int side, int padding) {
            this.side = side;
            this.left = this.top = this.right = this.bottom = 0;
            if (side == 1) {
                this.left = padding;
            } else if (side == 3) {
                this.top = padding;
            } else if (side == 4) {
                this.bottom = padding;
            } else {
                this.right = padding;
            }
        }
    }

    static class Theme {
        final Colors colors = new Colors();
        final Dimens dimens = new Dimens();
        final Icons icons = new Icons();

        static class Colors {
            int highlight;
            int text;
            int count;
        }

        /**
         * All values are in pixels and are filled by ThemeBuilder.
         */
        static class Dimens {
            int padding;
            int rowGap;
            int titleGap;

            int iconInset;
            int counterInset;

            int minHeight;
            int maxWidth;
            int textWidth;
            int textSize;
            int titleTextSize;

            int arrowSize;
            int arrowDiagonal;

            int touchPadding;
        }

        static class Icons {
            Drawable icon;
        }
    }

    static class ThemeBuilder {
        private final Context context;
        private final Theme theme;

        /**
         * Private; newBuilder is the entry point, and the dimensions are final once construction
         * ends.
         */
        private ThemeBuilder(Context context) {
            this.context = context;
            theme = new Theme();

            initDimens();
        }

        /**
         * The dp and sp factors come from applyDimension on 1.0, and every size is truncated to
         * whole pixels. arrowSize equals rowGap, and arrowDiagonal is rowGap times the square root
         * of two, which makes it the arrow's base width. textWidth leaves out padding on both
         * sides plus one rowGap, matching the arrow margin for a left or right arrow. Example at
         * density 3: padding 48, rowGap 24, maxWidth 600, textWidth 600 - 96 - 24 = 480.
         */
        private void initDimens() {
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f,
                    context.getResources().getDisplayMetrics());
            float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0f,
                    context.getResources().getDisplayMetrics());
            int padding = (int) (16.0f * density);
            int rowGap = (int) (8.0f * density);
            theme.dimens.padding = padding;
            theme.dimens.titleGap = (int) (10.0f * scaledDensity);
            theme.dimens.rowGap = rowGap;
            theme.dimens.iconInset = rowGap;
            theme.dimens.counterInset = (int) (22.0f * density);

            theme.dimens.titleTextSize = (int) (14.0f * scaledDensity);
            theme.dimens.textSize = (int) (12.0f * scaledDensity);

            theme.dimens.arrowSize = rowGap;
            theme.dimens.arrowDiagonal = (int) (rowGap * 1.4142135f);

            theme.dimens.minHeight = (int) (85.0F * density);
            theme.dimens.maxWidth = (int) (200.0F * density);
            theme.dimens.textWidth = theme.dimens.maxWidth - padding * 2 - rowGap;

            theme.dimens.touchPadding = (int) (10.0f * density);

            theme.colors.highlight = Color.parseColor("#ff9515");
            theme.colors.text = theme.colors.count = Color.BLACK;

            // The close icon drawable is loaded once here and shared by every draw.
            theme.icons.icon = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_pop_delete"));
        }

        Theme getTheme() {
            return theme;
        }
    }
}
