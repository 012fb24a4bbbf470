// Stand-in for Luban 1.1 (top.zibin.luban), written from the app's callers: compresses an image
// for real (downscaled by a power of two, EXIF rotation applied, JPEG quality 60) into
// <cacheDir>/luban_disk_cache off the main thread; files up to ignoreBy KB are copied unchanged.
// Callbacks arrive on the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Luban {

    /** Longest side kept after sampling, in pixels. */
    private static final int MAX_SIDE = 1600;
    private static final int QUALITY = 60;
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Luban");
        t.setDaemon(true);
        return t;
    });

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final File dir;
        private String path;
        private int ignoreKb = 100;
        private OnCompressListener listener;

        Builder(Context context) {
            dir = new File(context.getCacheDir(), "luban_disk_cache");
        }

        public Builder load(String path) {
            // Only the last loaded path is kept. Luban adds each loaded path to a list, then
            // compresses and reports every one.
            this.path = path;
            return this;
        }

        /** Images of at most {@code kb} kilobytes are not recompressed. */
        public Builder ignoreBy(int kb) {
            ignoreKb = kb;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Compresses the loaded path; reports onStart then onSuccess or onError. */
        public void launch() {
            Handler main = new Handler(Looper.getMainLooper());
            EXECUTOR.execute(() -> {
                main.post(listener::onStart);
                try {
                    File out = compress(path, dir, ignoreKb);
                    main.post(() -> listener.onSuccess(out));
                } catch (Throwable e) {
                    main.post(() -> listener.onError(e));
                }
            });
        }
    }

    private static File compress(String path, File dir, int ignoreKb) throws IOException {
        File src = new File(path == null ? "" : path);
        if (!src.isFile()) {
            throw new FileNotFoundException("No image at " + path);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String stamp = System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
        // At or under the ignoreBy size, this stub returns a copy in the cache folder. Luban hands
        // back the original file unchanged.
        if (src.length() <= ignoreKb * 1024L) {
            String name = src.getName();
            int dot = name.lastIndexOf('.');
            File out = new File(dir, stamp + (dot >= 0 ? name.substring(dot) : ".jpg"));
            Files.copy(src.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + path);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        int degrees = exifDegrees(path);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        File out = new File(dir, stamp + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) {
                throw new IOException("Cannot encode " + path);
            }
        } finally {
            bitmap.recycle();
        }
        return out;
    }

    private static int exifDegrees(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }
}
