// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private TTAdConfig() {
    }

    public static final class Builder {
        /**
         * The stub drops every option, appId included. Pangle's builder keeps them in the config
         * it builds.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder allowShowNotify(boolean allowShowNotify) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public Builder needClearTaskReset() {
            return this;
        }

        public Builder data(String data) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
