// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk), written from the app's callers:
// the SDK start-up settings; there is no ad network here, so none is read.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
