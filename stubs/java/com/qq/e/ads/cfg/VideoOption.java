// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.cfg;

public final class VideoOption {
    private VideoOption() {
    }

    public static final class Builder {
        /**
         * Settings are ignored; the real builder keeps them.
         */
        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
