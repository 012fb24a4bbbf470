// Stand-in for JVerification (cn.jiguang.verifysdk.api), written from the app's callers:
// the loginAuth result: code 6000 with the token in content, any other code without one.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {

    void onResult(int code, String content, String operator);
}
