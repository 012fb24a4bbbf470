package com.dravato.face.ui.model;

import android.graphics.Bitmap;

/**
 * One saved face ("head") image in the make screens' head list: the decoded bitmap, its JPEG
 * bytes (uploaded when the head is used), the file path, the selected flag and, in the program,
 * the id of its UsedHead database row.
 */
public class ItemHeadModel {
    private Bitmap bitmap;
    private byte[] bytes;
    private String headPath;
    private boolean select;
    private long headId;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getHeadPath() {
        return headPath;
    }

    public void setHeadPath(String headPath) {
        this.headPath = headPath;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /** Row id of the UsedHead this head was read from; UsedHeadDao.delete takes it back. */
    public long getHeadId() {
        return headId;
    }

    public void setHeadId(long headId) {
        this.headId = headId;
    }
}
