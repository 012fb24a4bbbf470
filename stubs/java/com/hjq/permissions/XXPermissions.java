// Stand-in for XXPermissions (com.hjq.permissions), written from the app's callers: checks through
// the platform (MANAGE_EXTERNAL_STORAGE: its app-op on Android 11+, the storage permissions before),
// asks through the activity's result registry (the runtime permission dialog, then Settings'
// all-files page for MANAGE_EXTERNAL_STORAGE) and reports on the main thread.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions {

    private static final String MANAGE = Manifest.permission.MANAGE_EXTERNAL_STORAGE;
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    /** {@code context} is the asking activity. */
    public static XXPermissions with(Context context) {
        return new XXPermissions((ComponentActivity) context);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String p : permissions) {
            if (MANAGE.equals(p) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!allFilesAccess(context)) return false;
            } else if (MANAGE.equals(p)) {
                if (!isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return false;
                }
            } else if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** What Environment.isExternalStorageManager() answers, asked for this context's package. */
    private static boolean allFilesAccess(Context context) {
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        int mode = ops.unsafeCheckOpNoThrow("android:manage_external_storage",
                context.getApplicationInfo().uid, context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkSelfPermission(MANAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Answers at once when all are granted; else asks the user, then calls onGranted with the
     * granted ones (if any) and onDenied with the refused ones (if any).
     */
    public void request(OnPermissionCallback callback) {
        List<String> asked = new ArrayList<>(permissions);
        if (isGranted(activity, asked.toArray(new String[0]))) {
            callback.onGranted(asked, true);
            return;
        }
        List<String> runtime = new ArrayList<>();
        for (String p : asked) {
            if (!MANAGE.equals(p)) {
                if (!isGranted(activity, p)) runtime.add(p);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                runtime.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                runtime.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        Runnable report = () -> report(asked, callback);
        Runnable allFiles = () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && asked.contains(MANAGE) && !allFilesAccess(activity)) {
                launch(new ActivityResultContracts.StartActivityForResult(), new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(activity)), report);
            } else {
                report.run();
            }
        };
        if (runtime.isEmpty()) {
            allFiles.run();
        } else {
            launch(new ActivityResultContracts.RequestMultiplePermissions(), runtime.toArray(new String[0]), allFiles);
        }
    }

    private <I, O> void launch(ActivityResultContract<I, O> contract, I input, Runnable then) {
        List<ActivityResultLauncher<I>> holder = new ArrayList<>(1);
        ActivityResultLauncher<I> launcher = activity.getActivityResultRegistry().register(
                "XXPermissions#" + SEQ.incrementAndGet(), contract, result -> {
                    holder.get(0).unregister();
                    then.run();
                });
        holder.add(launcher);
        try {
            launcher.launch(input);
        } catch (ActivityNotFoundException e) {
            launcher.unregister();
            then.run();
        }
    }

    private void report(List<String> asked, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String p : asked) {
            if (isGranted(activity, p)) {
                granted.add(p);
            } else {
                denied.add(p);
                if (!MANAGE.equals(p) && !activity.shouldShowRequestPermissionRationale(p)) never = true;
            }
        }
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) callback.onDenied(denied, never);
    }

    /**
     * Opens the app's settings page, where the user can grant {@code permissions} by hand (the
     * callers come here only after a runtime permission was refused for good).
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        // The permissions argument is ignored. This stub always opens the app's details page,
        // whereas XXPermissions picks the settings page that fits the permissions, such as the
        // all-files access page for MANAGE_EXTERNAL_STORAGE.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)));
    }

    private static Uri packageUri(Context context) {
        return Uri.parse("package:" + context.getPackageName());
    }
}
