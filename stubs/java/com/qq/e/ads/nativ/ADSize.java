// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.nativ;

public final class ADSize {
    public ADSize(int width, int height) {
    }
}
