package com.dravato.face.util;

import android.app.Activity;

/**
 * State handed between screens (make, making, result) and a few fixed ids.
 */
public class Constant {
    /** WeChat app id used for API registration and payment (placeholder, as in ThirdFragment). */
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /** True while a camera_image broadcast is meant for the main screen's cut-out flow. */
    public static boolean isMainCamera = false;
    /** The open make screen, finished when the result screen takes over. */
    public static Activity makeActivity;
    /** JPEG bytes of the chosen face. */
    public static byte[] cur_bytes;
    /** Id of the template (matter) being made. */
    public static String cur_matterId;
    /** Cover image URL of the template being made. */
    public static String cur_cover;
}
