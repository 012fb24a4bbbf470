// Stand-in for Android_CN_OAID (com.github.gzuliyujiang.oaid), written from the app's callers: the
// answer to an OAID lookup.
package com.github.gzuliyujiang.oaid;

public interface IGetter {

    void onOAIDGetComplete(String result);

    void onOAIDGetError(Throwable error);
}
