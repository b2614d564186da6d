/*
 * Listener wrappers keep the position they report for and a stats flag that subclasses read.
 */
package com.elvatix.adunion.mads.base;

import com.elvatix.adunion.core.model.AdPosition;

/**
 * Base of the listener wrappers: the position whose events they pass on, and whether they send
 * stats for them.
 */
public abstract class BaseListenerWrapper {
    protected boolean needStat;
    protected AdPosition adPosition;

    /**
     * The no-argument form turns stats off; adPosition stays null until setAdPosition, and each
     * later call replaces it, so one wrapper can report for each position it is given in turn.
     */
    public BaseListenerWrapper() {
        this(false);
    }

    public BaseListenerWrapper(boolean needStat) {
        this.needStat = needStat;
    }

    public void setAdPosition(AdPosition adPosition) {
        this.adPosition = adPosition;
    }
}
