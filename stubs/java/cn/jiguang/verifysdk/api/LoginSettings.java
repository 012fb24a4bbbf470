// Stand-in for JVerification (cn.jiguang.verifysdk.api), written from the app's callers:
// the loginAuth options; loginAuth answers at once here (no auth page), so none of them is read.
package cn.jiguang.verifysdk.api;

public class LoginSettings {

    public void setAutoFinish(boolean autoFinish) {
    }

    /** Milliseconds. */
    public void setTimeout(int timeout) {
    }

    public void setAuthPageEventListener(AuthPageEventListener listener) {
    }
}
