package com.dravato.face.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.dravato.face.AppLoader;

/**
 * Short toasts with the application context, shown on the main thread whatever the caller's
 * thread.
 */
public class ToastUtil {

    public static void toastShortMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        BackgroundTasks.getInstance().runOnUiThread(() ->
                Toast.makeText(AppLoader.applicationContext, message, Toast.LENGTH_SHORT).show());
    }
}
