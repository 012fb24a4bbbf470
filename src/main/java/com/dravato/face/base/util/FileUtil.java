package com.dravato.face.base.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dravato.face.base.adapter.PhotoPosition;
import com.dravato.face.base.adapter.model.ItemRecentPhotoModel;
import com.dravato.face.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery listing and bitmap encoding for the recent-photo, make and photo-picker screens.
 */
public class FileUtil {

    /**
     * The device's photos, newest first, after a leading camera tile (PhotoPosition.First). Each
     * photo carries its path, its MediaStore rotation and its column (Left, Center, Right) in the
     * three-column grid. Without read access to the media store only the camera tile is returned.
     */
    public static List<ItemRecentPhotoModel> getSystemPhotos(Context context) {
        List<ItemRecentPhotoModel> list = new ArrayList<>();
        ItemRecentPhotoModel camera = new ItemRecentPhotoModel();
        camera.setPos(PhotoPosition.First);
        list.add(camera);

        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                    continue;
                }
                ItemRecentPhotoModel model = new ItemRecentPhotoModel();
                model.setPhotoPath(path);
                model.setDegree(cursor.isNull(1) ? 0 : cursor.getInt(1));
                model.setPos(column(list.size()));
                list.add(model);
            }
        } catch (SecurityException e) {
            // No permission to read the gallery: only the camera tile is offered.
        }
        return list;
    }

    /** JPEG bytes of a bitmap at full quality. */
    public static byte[] getBitmapByte(Bitmap bitmap) {
        return Util.getBitmapByte(bitmap);
    }

    private static PhotoPosition column(int index) {
        switch (index % 3) {
            case 0:
                return PhotoPosition.Left;
            case 1:
                return PhotoPosition.Center;
            default:
                return PhotoPosition.Right;
        }
    }
}
