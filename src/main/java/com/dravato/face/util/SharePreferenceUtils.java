package com.dravato.face.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravato.face.AppLoader;

/**
 * Static access to the app's one SharedPreferences file. Missing strings read as "" and missing
 * booleans as false, so a fresh install is a logged-out, non-VIP user.
 */
public class SharePreferenceUtils {
    private static final String FILE_NAME = "face_config";

    private static SharedPreferences prefs() {
        return AppLoader.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Removes every stored value (logout, account deletion). */
    public static void clear() {
        prefs().edit().clear().apply();
    }
}
