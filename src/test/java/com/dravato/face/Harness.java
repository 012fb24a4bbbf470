package com.dravato.face;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static android.hardware.camera2.CameraCharacteristics.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.dravato.face.ui.model.ItemCoverModel;

import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInServer;

/** What the job tests share: the stand-in server at the address server_url names, and waiting for async work. */
@RunWith(AppRunner.class)
public abstract class Harness {

    /** The server's address, from the same setting the app reads. */
    protected static String serverUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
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
        // the library's singleton would outlive the per-test application, with earlier screens' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds (the app's HTTP and image work runs on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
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

    /** Runs the main looper, its clock too (delayed posts), until the condition holds. */
    protected static void waitTimed(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The paths that camera_image broadcasts carry from now on. */
    protected static List<String> cameraImages() {
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i.getStringExtra("image")); }
        }, new IntentFilter("camera_image"));
        return got;
    }

    /** The screen the activity started next, checked to be of that class. */
    protected static Intent started(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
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

    /** The server's first page of a category's templates, as the effects grid hands them to a make screen. */
    protected static ArrayList<ItemCoverModel> templates(String classify) throws Exception {
        JSONArray page = post("matter", "classify_id", classify).getJSONObject("data").getJSONArray("list");
        ArrayList<ItemCoverModel> list = new ArrayList<>();
        for (int i = 0; i < page.length(); i++) {
            JSONObject o = page.getJSONObject(i);
            list.add(new ItemCoverModel(o.getString("id_"), o.getString("img_url"), o.getString("video_url"),
                    o.getInt("img_width"), o.getInt("img_height")));
        }
        return list;
    }

    /** The photo picker's answer: one picked path. */
    protected static Intent picked(String path) {
        return new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of(path)));
    }

    /** A real JPEG of w x h, a face stand-in: white, dark on the left half (pattern 0) or the top half (1). */
    protected static byte[] jpeg(int w, int h, int pattern) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, 0, pattern == 0 ? w / 2 : w, pattern == 0 ? h : h / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** The same JPEG written to f; returns its path. */
    protected static String jpeg(File f, int w, int h, int pattern) throws IOException {
        Files.write(f.toPath(), jpeg(w, h, pattern));
        return f.getPath();
    }

    /** The device's shared storage (Robolectric has none until one is added). */
    protected static void externalStorage() {
        if (RuntimeEnvironment.getApplication().getExternalMediaDirs().length == 0) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
    }

    /** The network is down: every connection is refused until the returned selector is set back. */
    protected static ProxySelector networkDown() throws IOException {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), closed)));
        return saved;
    }

    /** The device's media player plays any source (nothing decodes here). */
    protected static void playAnyVideo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private boolean cameras;

    /** The device: back (id 0) and front (id 1) cameras in Robolectric's camera service, and shared storage. */
    protected void addCameras() {
        if (cameras) {
            return;
        }
        cameras = true;
        externalStorage();
        for (int i = 0; i < 2; i++) {
            var c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics s = shadowOf(c);
            s.set(LENS_FACING, i == 0 ? LENS_FACING_BACK : LENS_FACING_FRONT);
            s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            s.set(REQUEST_AVAILABLE_CAPABILITIES, new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            s.set(SENSOR_ORIENTATION, i == 0 ? 90 : 270);
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (int format = 0x21; format <= 0x23; format++) { // HAL formats, 1280x960 to 320x240
                for (int w = 1280; w >= 320; w /= 2) map.addOutputSize(format, new Size(w, w * 3 / 4));
            }
            s.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("" + i, c);
        }
    }

    @After
    public void stopCameras() throws Exception {
        if (cameras) {
            waitFor(ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync()::isDone);
        }
    }

    private boolean gallery;

    /** Adds a photo's row (column, value pairs) to the device's media store, set up on first use. */
    protected void addToGallery(String path, Object... columnValues) {
        if (!gallery) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            gallery = true;
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, path);
        for (int i = 0; i < columnValues.length; i += 2) {
            row.put((String) columnValues[i], columnValues[i + 1].toString());
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** The device's media store: rows inserted through the ContentResolver, each query's columns of them. */
    public static class MediaStoreProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<ContentValues> sorted = new ArrayList<>(rows);
            if (order != null && order.endsWith(" DESC")) { // as the media store sorts: newest first
                String column = order.substring(0, order.length() - 5);
                sorted.sort((a, b) -> Long.compare(date(b, column), date(a, column)));
            }
            for (ContentValues row : sorted) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private static long date(ContentValues row, String column) {
            Long value = row.getAsLong(column);
            return value == null ? 0 : value;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
