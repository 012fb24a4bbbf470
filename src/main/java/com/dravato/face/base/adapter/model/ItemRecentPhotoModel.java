package com.dravato.face.base.adapter.model;

import com.dravato.face.base.adapter.PhotoPosition;

/**
 * One gallery photo in the recent-photo grid: file path, EXIF rotation in degrees and a position
 * tag (PhotoPosition.First marks the camera tile, which has no photo).
 */
public class ItemRecentPhotoModel {
    private PhotoPosition pos;
    private String photoPath;
    private int degree;

    public PhotoPosition getPos() {
        return pos;
    }

    public void setPos(PhotoPosition pos) {
        this.pos = pos;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }
}
