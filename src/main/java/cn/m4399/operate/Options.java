/*
 * Mutable holder for a Context and a debug flag; setters return this so calls can be chained, and
 * no value is checked for null.
 */
package cn.m4399.operate;

import android.content.Context;

public final class Options {
    private boolean debug;
    private Context context;

    public Context getContext() {
        return context;
    }

    public Options setContext(Context context) {
        this.context = context;
        return this;
    }

    public Options setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }
}
