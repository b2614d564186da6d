/*
 * Holds builders and value types for the ball. WindowBuilder carries the host activity plus the
 * ball's position and logo style. PromptBuilder collects bubble text and flags and builds a
 * PopConfig whose layout fields are filled in later. ActionListener and DismissListener are the
 * callbacks for tapping the ball and dismissing a bubble.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * 提示框特性构建。设置提示框中将展示的提示内容、事件监听以及其它属性。
 */
class Tips {

    /**
     * 悬浮球初始化属性。
     */
    static class WindowBuilder {
        /**
         * The controller passes the configured position enum's ordinal and the raw logo style from
         * config.
         */
        int position = 0;
        int logoStyle = 0;
        final Activity activity;

        WindowBuilder(Activity activity) {
            this.activity = activity;
        }

        WindowBuilder setPosition(int offset) {
            position = offset;
            return this;
        }

        WindowBuilder setLogoStyle(int style) {
            logoStyle = style;
            return this;
        }
    }

    /**
     * 提示气泡构建器。
     */
    static class PromptBuilder {
        String title = "";
        String content = "";
        boolean closeable = false;
        boolean dismissible = false;

        /**
         * Copies the builder's current values, so later setter calls don't change a config already
         * built.
         */
        PopConfig build() {
            return new PopConfig(this);
        }

        PromptBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        PromptBuilder setCloseable(boolean closeable) {
            this.closeable = closeable;
            return this;
        }

        PromptBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        PromptBuilder setDismissible(boolean dismissible) {
            this.dismissible = dismissible;
            return this;
        }
    }

    interface ActionListener {
        /**
         * 悬浮球或气泡被点击。
         */
        void onClick();
    }

    static WindowBuilder newBuilder(Activity activity) {
        return new WindowBuilder(activity);
    }

    /**
     * 提示气泡的构造属性。
     */
    static class PopConfig {
        final String title;
        final String content;
        final boolean closeable;
        final boolean dismissible;
        /**
         * Not set by the constructor, so these start at zero and null until something fills them
         * in.
         */
        float radius;
        String[] lines;
        float height;
        float width;
        /**
         * Set by BubbleView when the tip is laid out: one line's step, the lines' total height and
         * the room the title takes above them, in pixels.
         */
        int lineSpacing;
        int linesHeight;
        int titleOffset;

        PopConfig(PromptBuilder builder) {
            title = builder.title;
            content = builder.content;
            closeable = builder.closeable;
            dismissible = builder.dismissible;
        }
    }

    /**
     * 悬浮球气泡关闭监听器。
     */
    interface DismissListener {

        /**
         * 气泡关闭事件回调。
         */
        void onDismiss();
    }
}
