/*
 * onDestroy takes the union position id whose state to drop and leaves the other positions alone.
 */
package com.elvatix.adunion.mads.base;

/**
 * A controller of one ad type: it keeps state per union position id.
 */
public abstract class BaseController {
    public abstract void onDestroy(String adPositionId);
}
