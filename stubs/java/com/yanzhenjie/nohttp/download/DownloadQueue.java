// Stand-in for NoHttp (com.yanzhenjie.nohttp), written from the app's callers: runs each added
// download on a worker thread with HttpURLConnection and reports to its listener on that thread.
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadQueue {

    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "NoHttpDownload");
        t.setDaemon(true);
        return t;
    });

    /** Starts {@code request}; {@code what} is passed back to every callback. */
    public void add(int what, DownloadRequest request, DownloadListener listener) {
        // Each listener callback runs on this pool's worker thread, whereas NoHttp delivers
        // download callbacks on the main thread, so a listener that touches views must switch
        // threads itself.
        executor.execute(() -> download(what, request, listener));
    }

    private static void download(int what, DownloadRequest request, DownloadListener listener) {
        File file = request.targetFile();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + request.url);
            }
            long total = connection.getContentLengthLong();
            // This stub always starts the file from byte 0 and reports no resume (isResume false,
            // rangeSize 0), unlike NoHttp, which can resume a partial download with a range
            // request.
            listener.onStart(what, false, 0, new Headers(), total);

            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File part = new File(dir, file.getName() + ".part");
            long done = 0;
            int lastProgress = -1;
            long startNanos = System.nanoTime();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        int progress = (int) (done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            listener.onProgress(what, progress, total, speed(done, startNanos));
                        }
                    }
                }
            }
            if (!part.renameTo(file)) { // replaces an old file
                part.delete();
                throw new IOException("Cannot write " + file);
            }
            if (lastProgress != 100) {
                listener.onProgress(what, 100, done, speed(done, startNanos));
            }
            listener.onFinish(what, file.getPath());
        } catch (Exception e) {
            listener.onDownloadError(what, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static long speed(long bytes, long startNanos) {
        long nanos = Math.max(1, System.nanoTime() - startNanos);
        return bytes * 1_000_000_000L / nanos;
    }
}
