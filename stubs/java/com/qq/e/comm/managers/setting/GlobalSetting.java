// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.comm.managers.setting;

public final class GlobalSetting {
    private static int personalizedState;

    public static void setPersonalizedState(int state) {
        personalizedState = state;
    }

    public static int getPersonalizedState() {
        return personalizedState;
    }
}
