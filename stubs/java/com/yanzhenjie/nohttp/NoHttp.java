// Stand-in for NoHttp (com.yanzhenjie.nohttp), written from the app's callers: it creates download
// requests and a download queue that fetches them for real over HttpURLConnection.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;

public final class NoHttp {

    private NoHttp() {
    }

    /**
     * A GET download of {@code url}. {@code fileFolder} is a directory (the file takes the name
     * from the URL) or, when it ends with that name, the target file itself.
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, isDeleteOld);
    }

    /** A queue that runs its downloads on worker threads. */
    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }
}
