package com.dravato.face.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Camera capability checks.
 */
public class CameraUtils {

    /** True when the device has a camera flash. */
    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
