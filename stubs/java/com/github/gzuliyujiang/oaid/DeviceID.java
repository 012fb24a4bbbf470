// Stand-in for Android_CN_OAID (com.github.gzuliyujiang.oaid), written from the app's callers: no
// vendor OAID service here, so every lookup answers onOAIDGetError (unsupported) on the main thread.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DeviceID {

    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        new Handler(Looper.getMainLooper()).post(() ->
                getter.onOAIDGetError(new UnsupportedOperationException("OAID is not supported on this device")));
    }
}
