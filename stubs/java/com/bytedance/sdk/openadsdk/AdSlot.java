// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    private AdSlot() {
    }

    public static final class Builder {
        /**
         * The stub's setters ignore their arguments, and build() gives an empty slot. Pangle's
         * builder keeps each value in the slot the load uses.
         */
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType loadType) {
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
