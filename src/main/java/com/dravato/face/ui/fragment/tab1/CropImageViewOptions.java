package com.dravato.face.ui.fragment.tab1;

import android.util.Pair;

import com.dravato.face.widgets.cropper.CropImageView;

/**
 * The crop view's options as one set: a screen reads them from the view, changes a few and
 * applies them all again.
 */
public class CropImageViewOptions {

    public CropImageView.ScaleType scaleType;

    public CropImageView.CropShape cropShape;

    public CropImageView.Guidelines guidelines;

    /** Width to height. */
    public Pair<Integer, Integer> aspectRatio;

    public boolean fixAspectRatio;

    public boolean multitouch;

    public boolean showCropOverlay;

    public boolean showProgressBar;

    public boolean autoZoomEnabled;

    public int maxZoomLevel;

    public boolean flipHorizontally;

    public boolean flipVertically;
}
