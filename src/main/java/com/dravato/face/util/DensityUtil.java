package com.dravato.face.util;

import android.content.Context;

/**
 * dp to pixel conversion.
 */
public class DensityUtil {

    /** Converts dp to whole pixels, rounded: (int) (dp * density + 0.5f). */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
