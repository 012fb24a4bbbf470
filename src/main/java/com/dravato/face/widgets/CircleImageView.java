package com.dravato.face.widgets;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * An image clipped to the largest circle that fits the view.
 */
public class CircleImageView extends RoundImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addShape(Path path, int w, int h) {
        path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }
}
