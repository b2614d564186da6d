/*
 * EditText that checks the clipboard on a long press and offers to paste an activation code. The
 * check looks only at the clipboard's first item and passes its text to CdkChecker.isCdk. On a
 * match, PasteCdkTooltip adds a small view as its own WindowManager window, centred just above the
 * field. Tapping that view fills in the code; touching outside its screen rectangle closes it. A
 * showing flag keeps show, relayout and dismiss consistent, and a global-layout listener, attached
 * while the view is shown, repositions it whenever its layout changes.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.CdkChecker;
import cn.m4399.operate.support.ResUtils;

public class InputCdkView extends EditText {
    /**
     * Created once in the constructor and reused for every paste offer.
     */
    private final PasteCdkTooltip tooltip;

    public InputCdkView(Context context) {
        this(context, null);
    }

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tooltip = new PasteCdkTooltip(context, this);
    }

    /**
     * Returns null when there is no clipboard service or no clip, when the clip is empty, or when
     * its first item has no text; other items are never looked at.
     */
    private String getClipboardText() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence text = clip.getItemAt(0).getText();
                return text != null ? text.toString() : null;
            }
        }
        return null;
    }

    public boolean tryPasteClipboard() {
        String text = getClipboardText();
        // Returns true only when the text passed the check and the tooltip was asked to show it.
        if (CdkChecker.isCdk(text)) {
            tooltip.showCdk(text);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean performLongClick() {
        // super.performLongClick is never called and the click is always reported as handled, so
        // the EditText's default long-press handling does not run.
        tryPasteClipboard();
        return true;
    }

    /**
     * InputCdkView 的粘贴提示文案
     */
    private static class PasteCdkTooltip {
        private final Context context;
        private final EditText editText;
        private final View tipView;
        private final WindowManager.LayoutParams layoutParams;
        /**
         * Starts empty and is replaced by setCdk before each show.
         */
        private String cdkText = "";
        /**
         * Screen coordinates of the tooltip, rebuilt by measureTip; the touch listener uses it to
         * tell inside touches from outside ones.
         */
        private Rect anchorRect = new Rect();
        /**
         * Guards dismiss and relayout so they act only while the view is attached to the window
         * manager.
         */
        private boolean showing = false;
        /**
         * Registered on the tooltip's own view tree while it is shown, so any layout pass on it
         * runs relayout and moves the window.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                relayout();
            }
        };

        public PasteCdkTooltip(Context context, EditText editText) {
            this.context = context;
            this.editText = editText;

            @SuppressLint("InflateParams") View tmp = View.inflate(context,
                    ResUtils.layoutId("m4399_ea_activation_view_paste_cdk_tool_tip"), null);
            this.tipView = tmp;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.format = PixelFormat.TRANSLUCENT;
            // With START|TOP gravity, x and y are offsets from the top-left corner, which matches
            // the screen coordinates from getLocationOnScreen.
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.flags =
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams
                            .FLAG_FULLSCREEN | WindowManager.LayoutParams
                            .FLAG_WATCH_OUTSIDE_TOUCH;
            this.layoutParams = lp;

            tipView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int x = Math.round(event.getRawX());
                    int y = Math.round(event.getRawY());
                    // Raw coordinates are compared with the screen-space anchor rectangle; a touch
                    // inside it leaves the tooltip open.
                    if (!anchorRect.contains(x, y)) {
                        dismiss();
                    }
                    // Returns false so that a touch inside still reaches the click listener.
                    return false;
                }
            });
            tipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText(cdkText);
                    // The cursor is moved to the end of the pasted code.
                    editText.setSelection(cdkText.length());
                    dismiss();
                }
            });
        }

        public void showCdk(String cdk) {
            // Dismissing first means a repeated long press never adds the same view to the window
            // manager twice.
            dismiss();
            setCdk(cdk);
            show();
        }

        private void show() {
            measureTip();
            updateLayoutParams();

            // If addView throws, the error is swallowed but showing is still set, so a later
            // dismiss tries removeView and swallows that failure too.
            try {
                WindowManager wm = ((WindowManager) this.context.getSystemService(Context
                        .WINDOW_SERVICE));
                wm.addView(tipView, layoutParams);

                tipView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(layoutListener);
            } catch (Exception ignored) {
            }

            showing = true;
        }

        private void relayout() {
            if (showing) {
                measureTip();
                updateLayoutParams();

                try {
                    WindowManager wm = ((WindowManager) this.context.getSystemService(Context
                            .WINDOW_SERVICE));
                    wm.updateViewLayout(tipView, layoutParams);
                } catch (Exception ignored) {
                }
            }
        }

        @SuppressLint("SetTextI18n")
        private void setCdk(String cdk) {
            this.cdkText = cdk;
            TextView txtCdk = tipView.findViewById(ResUtils.id("m4399_ea_id_paste_cdk_text"));
            // The label is the resource prefix followed by the code itself.
            txtCdk.setText(context.getString(ResUtils.stringId("m4399_ea_activation_paste_cdk"))
                    + cdk);
        }

        private void measureTip() {
            // An UNSPECIFIED spec lets the tooltip take its natural size, whatever its parent
            // would allow.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tipView.measure(spec, spec);
            int tipWidth = tipView.getMeasuredWidth();
            int tipHeight = tipView.getMeasuredHeight();

            int[] location = new int[2];
            this.editText.getLocationOnScreen(location);
            // Example: a field at screen x 100 and width 400 with a tooltip width of 200 gives x =
            // 100 + 200/2 = 200; a field top of 500 with a tooltip height of 60 gives y = 440,
            // directly above the field. A tooltip wider than the field starts to its left.
            int x = location[0] + (this.editText.getWidth() - tipWidth) / 2;
            int y = location[1] - tipHeight;
            this.anchorRect = new Rect(x, y, x + tipWidth, y + tipHeight);
        }

        private void dismiss() {
            if (showing) {
                try {
                    WindowManager wm = (WindowManager) this.context.getSystemService(Context
                            .WINDOW_SERVICE);
                    wm.removeView(tipView);
                    // removeOnGlobalLayoutListener exists only from API 16; on older versions the
                    // listener stays registered, but relayout does nothing once showing is false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tipView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(layoutListener);
                    }
                } catch (Exception ignored) {
                }
                // Reset even when removal threw, so the next show starts from a clean state.
                showing = false;
            }
        }

        private void updateLayoutParams() {
            // The window takes exactly the measured size, and its position is the anchor's
            // top-left corner.
            layoutParams.width = anchorRect.width();
            layoutParams.height = anchorRect.height();
            layoutParams.x = anchorRect.left;
            layoutParams.y = anchorRect.top;
        }
    }
}
