// Stand-in for NoHttp (com.yanzhenjie.nohttp), written from the app's callers: the download
// callbacks. They arrive on the queue's worker thread.
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;

public interface DownloadListener {

    void onDownloadError(int what, Exception exception);

    /** {@code allCount} is the length in bytes, or -1 when the server does not say. */
    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    /** {@code progress} is a percentage, 0 to 100; {@code speed} is in bytes per second. */
    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    /** Never called here: no caller cancels a download. */
    void onCancel(int what);
}
