/*
 * The clip path is rebuilt whenever the size changes, through addShape, which subclasses override
 * to change the shape. onDraw clips the canvas to that path around the normal image drawing.
 */
package com.dravato.face.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image with rounded corners (8dp).
 */
public class RoundImageView extends AppCompatImageView {
    private final Path clip = new Path();
    private final float radius;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp in pixels, for example 24 at density 3.
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    /** The clip shape for a w x h view. */
    protected void addShape(Path path, int w, int h) {
        path.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first; otherwise the old size's shape would stay in the path next to the new one.
        clip.reset();
        addShape(clip, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        // Restored so the clip does not carry over to later drawing on the same canvas.
        canvas.restoreToCount(save);
    }
}
