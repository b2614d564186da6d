// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

/**
 * The network layer's log: it goes to the project's cmcc-sdk log (CmccLog).
 */
public class NetLogger {
    public static void log(String tag, String message) {
        CmccLog.logDebug(tag, message);
    }
}
