package com.dravato.face.widgets;

import com.bumptech.glide.load.resource.bitmap.Rotate;

/**
 * Glide transformation that turns the image by a number of degrees (e.g. the photo's EXIF angle).
 */
public class RotateTransformation extends Rotate {

    public RotateTransformation(int degrees) {
        super(degrees);
    }
}
