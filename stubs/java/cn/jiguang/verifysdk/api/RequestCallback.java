// Stand-in for JVerification (cn.jiguang.verifysdk.api), written from the app's callers:
// a generic SDK result.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {

    void onResult(int code, T msg);
}
