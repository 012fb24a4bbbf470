/*
 * Sends form-encoded POSTs to the server URL resource plus an interface name and reads back the
 * JSON reply. The instance path, request(), runs post on a shared daemon thread pool, parses the
 * body and posts either requestSuccess or requestFailed to the main thread, so callers get their
 * results on the UI thread. The static upload and verify helpers use the same post but block the
 * calling thread and return the raw body, with "{}" in its place on failure, so they must run off
 * the main thread.
 */
package com.dravato.face.util.http;

import android.os.Handler;
import android.os.Looper;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.util.SharePreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls to the app's server: a form POST (UTF-8) to server_url + interface name. The reply is
 * {"code":int,"message":String,"data":...}; code 0 is success.
 */
public class MHttp {
    /** Code passed to requestFailed when no usable reply arrived. */
    private static final int CODE_NETWORK = -1;
    private static final int TIMEOUT_MS = 15000;
    /**
     * A cached pool gives one thread per concurrent request and reuses idle ones; the threads are
     * daemons, so pending calls do not keep the process alive.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "MHttp");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String name;
    private final RequestCallBack callBack;
    private final MParam[] params;

    public MHttp(String name, RequestCallBack callBack, MParam... params) {
        this.name = name;
        this.callBack = callBack;
        this.params = params;
    }

    /** Sends the request on a worker thread; the callback runs on the main thread. */
    public void request() {
        WORKERS.execute(() -> {
            String body;
            try {
                body = post(name, params);
            } catch (IOException e) {
                deliverFailure("网络连接失败，请稍后重试", CODE_NETWORK);
                return;
            }
            JSONObject json;
            // An empty or non-JSON body, such as an HTML error page, ends here as a parse failure
            // with code -1.
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                deliverFailure("数据解析失败", CODE_NETWORK);
                return;
            }
            // A reply without a code reads as -1, so it is reported as a failure with its message,
            // or with an empty message when that field is absent too.
            int code = json.optInt("code", CODE_NETWORK);
            if (code == 0) {
                MAIN.post(() -> callBack.requestSuccess(name, json));
            } else {
                deliverFailure(json.optString("message"), code);
            }
        });
    }

    private void deliverFailure(String message, int code) {
        MAIN.post(() -> callBack.requestFailed(name, message, code));
    }

    /** Uploads an image for one of the image jobs (face_comics, photo_repair, pic_cut). Blocking. */
    public static String uploadPhoto(String type, String imageBase64, String style) {
        return postQuietly(type, new MParam("image", imageBase64), new MParam("style", style),
                new MParam("token", SharePreferenceUtils.getString("key.token")));
    }

    /** Starts a face video job for the template matterId. Blocking; the reply holds data.JobId. */
    public static String uploadAi(String imageBase64, String matterId) {
        return postQuietly("ai_upload", new MParam("image", imageBase64), new MParam("matter_id", matterId),
                new MParam("token", SharePreferenceUtils.getString("key.token")));
    }

    /** Compares two face images. Blocking; code 0 means the same person. */
    public static String verifyFace(String sourceBase64, String targetBase64) {
        return postQuietly("face_verify", new MParam("source", sourceBase64), new MParam("target", targetBase64));
    }

    /** The reply body, or "{}" when the request failed or the body is empty. */
    private static String postQuietly(String name, MParam... params) {
        // Callers always get text that JSONObject can parse; "{}" carries no code or data, so a
        // network failure looks like a reply without them.
        try {
            String body = post(name, params);
            return body.isEmpty() ? "{}" : body;
        } catch (IOException e) {
            return "{}";
        }
    }

    /** POSTs the fields as application/x-www-form-urlencoded and returns the reply body. */
    private static String post(String name, MParam... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (MParam param : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are URL-encoded as UTF-8 and joined with '&'; for example, key a
            // with value "x y" and key b with "1" give a=x+y&b=1. A null value throws from
            // URLEncoder.
            form.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        byte[] payload = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(AppLoader.applicationContext.getString(R.string.server_url) + name).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact byte length is known, so the body streams with a Content-Length header
            // instead of being buffered by the connection.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            int status = conn.getResponseCode();
            // Status 400 and above reads the error stream, so an error page's body is returned
            // like a normal reply; a missing stream becomes an IOException.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream body = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = body.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            }
        } finally {
            // The disconnect runs on every path, including thrown exceptions, and releases the
            // connection.
            conn.disconnect();
        }
    }
}
