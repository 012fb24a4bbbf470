package com.dravato.face.base.util;

import com.dravato.face.AppLoader;
import com.dravato.face.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downsizes a photo file to a width limit (EXIF rotation applied) and JPEG-compresses it.
 */
public class BitmapUtil {

    /** The compressed image as JPEG bytes (empty when the file cannot be read). */
    public static byte[] compressBitmap(String path, int maxWidth) {
        return Util.compressBitmap(path, (float) maxWidth);
    }

    /**
     * The compressed image written to a new temporary file; returns its path, or null when the
     * file cannot be read. The receiver deletes the file when done.
     */
    public static String compressBitmap(String path, float maxWidth) {
        byte[] bytes = Util.compressBitmap(path, maxWidth);
        if (bytes.length == 0) {
            return null;
        }
        try {
            File file = File.createTempFile("compress_", ".jpg", AppLoader.applicationContext.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
