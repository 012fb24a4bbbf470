// Stand-in for Luban 1.1 (top.zibin.luban), written from the app's callers: the compression
// callbacks, delivered on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
