/*
 * Base for the SDK's dialogs, configured entirely by a DialogBuilder that subclasses read through
 * the protected builder field. The constructor picks the builder's theme or the SDK's base dialog
 * style and applies cancelability. onCreate sets the layout, sizes and animates the window, and
 * then calls initView before initData, so the data step can rely on views the first step found.
 * The view helpers look a view up by id and skip ids that are absent or of another type, which
 * lets one subclass serve layouts that lack some of these views.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

/**
 * The SDK's dialog: built from a {@link DialogBuilder}, which gives its layout, width, theme and
 * texts. Its content is set up in two steps, {@link #initView()} and then {@link #initData()},
 * once the layout is set.
 */
public abstract class AbsDialog extends Dialog {
    /**
     * Read by subclasses for texts and listeners in initView and initData. The window settings are
     * taken from it once, in onCreate.
     */
    protected final DialogBuilder builder;

    public AbsDialog(Context context, DialogBuilder builder) {
        // A theme of 0 means unset, and the SDK's base style is then looked up by name. builder
        // must not be null, because it is read here before it is stored.
        super(context, builder.theme != 0 ? builder.theme : ResUtils.style("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        // Cancelable also decides whether the back key closes the dialog; skippable sets the same
        // flag.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout of 0 leaves the content view unset, for a subclass to set its own.
        if (builder.layout != 0) {
            setContentView(builder.layout);
        }
        // Window setup comes before initView and initData, so subclasses work on a window that is
        // already sized.
        setupWindow();

        initView();
        initData();
    }

    /**
     * Finds and prepares the views.
     */
    protected abstract void initView();

    /**
     * Fills the views in with their content.
     */
    protected abstract void initData();

    /**
     * Applies the builder's width and window animation; a width is a dimension resource, or a
     * layout size such as -1 for the whole width.
     */
    protected void setupWindow() {
        Window window = getWindow();
        // Without a window there is nothing to size or animate.
        if (window == null) {
            return;
        }
        if (builder.width != 0) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Positive values are dimension ids, converted to pixels. Zero or negative values pass
            // through as layout constants: -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
            lp.width = builder.width > 0 ? getContext().getResources().getDimensionPixelSize(builder.width)
                    : builder.width;
            window.setAttributes(lp);
        }
        if (builder.animation != 0) {
            // A style resource that names the window's enter and exit animations.
            window.setWindowAnimations(builder.animation);
        }
    }

    /**
     * Shows the title in the layout's title view, when it has one.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Looked up by name on each call; a layout without a TextView of that id keeps only the
        // window title.
        View view = findViewById(ResUtils.id("m4399_id_tv_title"));
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
        }
    }

    /**
     * Inflates the view stub with the given id, and gives the inflated view, or null when there is
     * no such stub (any more).
     */
    protected View inflateStub(int id) {
        View stub = findViewById(id);
        // Inflating replaces the stub in the view tree, so a second call with the same id finds
        // the inflated view instead of a stub and gives null.
        return stub instanceof ViewStub ? ((ViewStub) stub).inflate() : null;
    }

    /**
     * A view that is missing or is not a TextView is skipped.
     */
    protected void setText(int id, CharSequence text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    protected void setText(int id, int textId) {
        // getText keeps any styling in the string resource.
        setText(id, getContext().getText(textId));
    }

    protected void setViewVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            // Hidden views are GONE, not INVISIBLE, so they take no space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setEnabled(int id, boolean enabled) {
        View view = findViewById(id);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    protected void setClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * What a dialog is made of. Texts are given as strings or as string resources.
     */
    public static class DialogBuilder {
        /**
         * For layout, width, theme and animation, 0 means unset; the dialog then defaults or skips
         * the setting.
         */
        int layout;
        int width;
        int theme;
        int animation;
        /**
         * A dialog can be cancelled unless it is told otherwise.
         */
        boolean cancelable = true;
        CharSequence title;
        CharSequence message;
        String content;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;

        private static CharSequence text(int id) {
            // getText keeps the resource's styling, so titles, messages and button texts from
            // resources may carry spans. The text is resolved when the builder is filled, so
            // AppContext must be initialised by then.
            return ResUtils.resources().getText(id);
        }

        public DialogBuilder layout(int layoutId) {
            layout = layoutId;
            return this;
        }

        /**
         * @param width A dimension resource, or -1 (MATCH_PARENT) / -2 (WRAP_CONTENT).
         */
        public DialogBuilder width(int width) {
            this.width = width;
            return this;
        }

        public DialogBuilder theme(int styleId) {
            theme = styleId;
            return this;
        }

        /**
         * @param styleId A style of window animations, 0 for none.
         */
        public DialogBuilder animation(int styleId) {
            animation = styleId;
            return this;
        }

        public DialogBuilder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * A dialog that can be skipped can also be left with the back key.
         */
        public DialogBuilder skippable(boolean skippable) {
            // The same flag as cancelable, so whichever of the two is called last wins.
            return cancelable(skippable);
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setTitle(int titleId) {
            return setTitle(text(titleId));
        }

        public DialogBuilder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder message(int messageId) {
            return message(text(messageId));
        }

        /**
         * The html an html dialog shows instead of loading its url.
         */
        public DialogBuilder content(String html) {
            content = html;
            return this;
        }

        /**
         * A button with no text is not shown; with no listener, it dismisses the dialog.
         */
        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // Text and listener are replaced together, so a second call drops the first listener.
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text(textId), listener);
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text(textId), listener);
        }
    }
}
