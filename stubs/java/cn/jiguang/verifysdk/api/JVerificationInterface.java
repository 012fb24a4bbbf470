// Stand-in for JVerification (cn.jiguang.verifysdk.api), written from the app's callers:
// no carrier one-key login here: checkVerifyEnable answers false and loginAuth answers code 6002
// (no token; the callers fall back to the SMS form), on the main thread. No auth page is shown.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class JVerificationInterface {

    /** Answer of loginAuth: login not done (the SDK's "cancelled" code; 6000 would carry a token). */
    private static final int CODE_NOT_SUPPORTED = 6002;
    private static final String MESSAGE_NOT_SUPPORTED = "one-key login is not supported on this device";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private JVerificationInterface() {
    }

    public static void init(Context context) {
    }

    /** Whether the network and SIM allow one-key login: never here. */
    public static boolean checkVerifyEnable(Context context) {
        return false;
    }

    /** The look of an auth page, which is never shown here. */
    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
    }

    public static void loginAuth(Context context, VerifyListener listener) {
        loginAuth(context, null, listener);
    }

    public static void loginAuth(Context context, LoginSettings settings, VerifyListener listener) {
        MAIN.post(() -> listener.onResult(CODE_NOT_SUPPORTED, MESSAGE_NOT_SUPPORTED, ""));
    }

    /** No auth page is ever open here, so there is nothing to close. */
    public static void dismissLoginAuthActivity() {
    }

    public static void dismissLoginAuthActivity(boolean needCloseAnim, RequestCallback<String> callback) {
        MAIN.post(() -> callback.onResult(0, "no auth page open"));
    }
}
