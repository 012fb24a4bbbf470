package com.dravato.face.util.compress;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * JPEG compression of a bitmap to an upload-sized byte array.
 */
public class ImageUtils {
    /** Largest size of the result, in bytes. */
    private static final int MAX_BYTES = 500 * 1024;

    /**
     * Compresses the bitmap as JPEG, lowering the quality from 90 in steps of 10 (down to 10)
     * until the result fits MAX_BYTES. Returns an empty array for a null bitmap.
     */
    public static byte[] compressBmpToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > MAX_BYTES && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
