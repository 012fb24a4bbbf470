package com.dravato.face.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.dravato.face.AppLoader;
import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.util.dao.UsedHeadDao;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Assorted helpers: the stored user, login routing, hashing, files and images.
 */
public class Util {
    /** Mainland mobile number: 11 digits, starting 13 to 19. No spaces or separators. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /** Taps closer together than this are ignored by isFastClick. */
    private static final long CLICK_INTERVAL_MS = 800;
    private static long lastClickTime = -CLICK_INTERVAL_MS;

    /** Paints the status bar with a drawable: a transparent bar over the window background. */
    public static void setStatusBarDrawable(Activity activity, int drawableRes) {
        Window window = activity.getWindow();
        Drawable background = ContextCompat.getDrawable(activity, drawableRes);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setBackgroundDrawable(background);
    }

    /**
     * Stores the user object of login/user_info: token (only when present), mobile, nick, VIP flag
     * (is_vip == 1) and VIP expiry date.
     */
    public static void saveInfo(JSONObject data) {
        if (data.has("token")) {
            SharePreferenceUtils.putString("key.token", data.optString("token"));
        }
        SharePreferenceUtils.putString("key.phone", data.optString("mobile"));
        SharePreferenceUtils.putString("key.nick", data.optString("nick"));
        SharePreferenceUtils.putBoolean("key.isVip", data.optInt("is_vip") == 1);
        SharePreferenceUtils.putString("key.expire", data.optString("vip_expire"));
    }

    /** True when phone is a valid mainland mobile number. */
    public static boolean checkMobile(String phone) {
        return MOBILE.matcher(phone).matches();
    }

    /** A stored token means a logged-in user. */
    public static boolean isLogin() {
        return !TextUtils.isEmpty(SharePreferenceUtils.getString("key.token"));
    }

    /** Opens the login screen. back = true returns to the caller after login. */
    public static void openLogin(Activity activity, boolean back) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("back", back);
        activity.startActivity(intent);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** Last segment of a path or URL. */
    public static String getFileName(String urlOrPath) {
        return urlOrPath.substring(urlOrPath.lastIndexOf('/') + 1);
    }

    /**
     * Asks the media scanner to index a saved file. Given a URL instead of a file, it scans the
     * download of that URL in the shared media folder.
     */
    public static void refreshMedia(String path) {
        Context context = AppLoader.applicationContext;
        File file = new File(path);
        if (!file.exists()) {
            File[] dirs = context.getExternalMediaDirs();
            if (dirs.length > 0 && dirs[0] != null) {
                file = new File(dirs[0], getFileName(path));
            }
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** JPEG bytes of a bitmap at full quality. */
    public static byte[] getBitmapByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Deletes a file. */
    public static void deleteFile(File file) {
        file.delete();
    }

    /** Writes a face image into the app's heads folder and records it in the used-head table. */
    public static void saveUsedHead(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        Context context = AppLoader.applicationContext;
        File dir = new File(context.getFilesDir(), "heads");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, "head_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        new UsedHeadDao(context).insert(file.getAbsolutePath());
    }

    /**
     * Decodes the image at path, turns it upright by its EXIF orientation, scales it down so its
     * width is at most maxWidth pixels, and returns it as JPEG bytes (empty when unreadable).
     */
    public static byte[] compressBitmap(String path, float maxWidth) {
        if (TextUtils.isEmpty(path)) {
            return new byte[0];
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int degree = readDegree(path);
        int width = (degree == 90 || degree == 270) ? options.outHeight : options.outWidth;
        if (width <= 0) {
            return new byte[0];
        }
        // Decode at the largest power-of-two reduction that still stays at least maxWidth wide.
        int sample = 1;
        while (width / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return new byte[0];
        }
        Matrix matrix = new Matrix();
        if (degree != 0) {
            matrix.postRotate(degree);
        }
        int rotatedWidth = (degree == 90 || degree == 270) ? bitmap.getHeight() : bitmap.getWidth();
        if (rotatedWidth > maxWidth) {
            float scale = maxWidth / rotatedWidth;
            matrix.postScale(scale, scale);
        }
        Bitmap result = matrix.isIdentity() ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Rotation in degrees recorded in the image's EXIF data (0 when none or unreadable). */
    private static int readDegree(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    /** True when the tap is allowed: the previous allowed tap was long enough ago. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= CLICK_INTERVAL_MS) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
