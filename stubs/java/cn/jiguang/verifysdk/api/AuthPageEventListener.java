// Stand-in for JVerification (cn.jiguang.verifysdk.api), written from the app's callers:
// events of the auth page (none happen here, no page is shown).
package cn.jiguang.verifysdk.api;

public abstract class AuthPageEventListener {

    public abstract void onEvent(int cmd, String msg);
}
