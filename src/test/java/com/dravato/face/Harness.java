package com.dravato.face;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.Util;

import org.json.JSONObject;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What the job tests share: the stand-in server at the address server_url names, and waiting for async work. */
@RunWith(AppRunner.class)
public abstract class Harness {

    /** The server's address, from the same setting the app reads. */
    protected static String serverUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    /** One server for the JVM: each Robolectric sandbox has its own copy of this class, so it is kept outside. */
    protected static synchronized StandInServer server() {
        Object server = System.getProperties().get("standin.server");
        if (server == null) {
            try {
                server = StandInServer.start(URI.create(serverUrl()).getPort());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            System.getProperties().put("standin.server", server);
        }
        return (StandInServer) server;
    }

    @Before
    public void startServer() {
        server().setSwitch(1, 0);
        // FileProvider keeps its roots for the JVM, while every test gets new storage directories
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs the main looper until the condition holds (the app's HTTP and image work runs on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts a form to the stand-in server as the app would, and returns the envelope. */
    protected static JSONObject post(String name, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + name).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs a user in through the server's SMS flow and stores it the way the login screen does. */
    protected static String login(String mobile) throws Exception {
        post("send_sms", "mobile", mobile);
        JSONObject data = post("login", "mobile", mobile, "code", server().lastSmsCode(mobile)).getJSONObject("data");
        Util.saveInfo(data);
        return data.getString("token");
    }

    /** Test-only: VIP is never granted by the app's stand-ins, so tests that run the part behind the gate set it. */
    protected static void makeVip() {
        SharePreferenceUtils.putBoolean("key.isVip", true);
        SharePreferenceUtils.putString("key.expire", "2027-12-31");
    }
}
