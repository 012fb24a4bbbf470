// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk), written from the app's callers:
// no ad network here: init succeeds and every ad load answers no fill (20001) on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {

    /** Pangle's "no ad to return" error. */
    private static final int NO_FILL_CODE = 20001;
    private static final String NO_FILL_MESSAGE = "no fill";

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
    }

    public static TTAdManager getAdManager() {
        return context -> new NoFillAdNative();
    }

    /** Answers every load with no fill, asynchronously on the main thread. */
    private static final class NoFillAdNative implements TTAdNative {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
            main.post(() -> listener.onError(NO_FILL_CODE, NO_FILL_MESSAGE));
        }

        @Override
        public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
            main.post(() -> listener.onError(NO_FILL_CODE, NO_FILL_MESSAGE));
        }
    }
}
