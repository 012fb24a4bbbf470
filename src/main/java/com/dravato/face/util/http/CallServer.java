package com.dravato.face.util.http;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;

/**
 * Holds the app's one NoHttp download queue. Listener callbacks come on a worker thread.
 */
public class CallServer {
    private static CallServer instance;
    private final DownloadQueue downloadQueue = NoHttp.newDownloadQueue();

    public static synchronized CallServer getInstance() {
        if (instance == null) {
            instance = new CallServer();
        }
        return instance;
    }

    /** Starts a download; what is handed back to every listener callback. */
    public void downloadRequest(int what, DownloadRequest request, DownloadListener listener) {
        downloadQueue.add(what, request, listener);
    }
}
