package com.dravato.face.ui.fragment.tab1;

import android.util.Pair;

import com.dravato.face.widgets.cropper.CropImageView;

/**
 * The crop view's options as one set, so a screen can read them from the view, change a few and
 * apply them all again.
 */
public class CropImageViewOptions {

    public CropImageView.ScaleType scaleType = CropImageView.ScaleType.FIT_CENTER;

    public CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;

    public CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;

    /** Width to height. */
    public Pair<Integer, Integer> aspectRatio = new Pair<>(1, 1);

    public boolean fixAspectRatio;

    public boolean multitouch;

    public boolean showCropOverlay = true;

    public boolean showProgressBar = true;

    public boolean autoZoomEnabled = true;

    public int maxZoomLevel = 4;

    public boolean flipHorizontally;

    public boolean flipVertically;
}
