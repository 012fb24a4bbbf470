/*
 * Immutable value holding a template's or finished video's id, cover URL, video URL and cover
 * pixel size. writeToParcel flattens it into a Parcel, and CREATOR with the Parcel constructor
 * rebuilds it, so lists of it can travel in an Intent.
 */
package com.dravato.face.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video effect template (or one of the user's finished videos): id, cover image, video URL
 * and the cover's pixel size. Parcelable, because the list travels to the make screens in an
 * Intent.
 */
public class ItemCoverModel implements Parcelable {
    private final String coverId;
    private final String coverUrl;
    private final String videoUrl;
    private final int width;
    private final int height;

    public ItemCoverModel(String id, String coverUrl, String videoUrl, int width, int height) {
        this.coverId = id;
        this.coverUrl = coverUrl;
        this.videoUrl = videoUrl;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three strings, then width
     * and height. Changing one order without the other swaps the strings or misreads the ints.
     */
    protected ItemCoverModel(Parcel in) {
        coverId = in.readString();
        coverUrl = in.readString();
        videoUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<ItemCoverModel> CREATOR = new Creator<ItemCoverModel>() {
        @Override
        public ItemCoverModel createFromParcel(Parcel in) {
            return new ItemCoverModel(in);
        }

        @Override
        public ItemCoverModel[] newArray(int size) {
            return new ItemCoverModel[size];
        }
    };

    public String getCoverId() {
        return coverId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the wire format that CREATOR depends on. The flags are ignored, and
     * describeContents reports no file descriptors.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(coverId);
        dest.writeString(coverUrl);
        dest.writeString(videoUrl);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
