/*
 * The view holds two drawables and a divider position. onDraw sizes each drawable to cover the
 * whole view, clips each to its own side of the divider, and then draws a white line on the
 * divider. Touch events update the position and redraw, so the divider tracks the finger.
 */
package com.dravato.face.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dravato.face.R;

/**
 * Before/after comparison: the left drawable ("before") shows left of a divider, the right one
 * ("after") right of it. Both fill the view (centre-cropped); the divider follows the finger.
 */
public class SplitView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable left;
    private Drawable right;
    /** Divider position as a share of the width. */
    private float split = 0.5f;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the pair shown first (app:splitLeft, app:splitRight)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplitView);
        left = a.getDrawable(R.styleable.SplitView_splitLeft);
        right = a.getDrawable(R.styleable.SplitView_splitRight);
        a.recycle();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setDrawableLeft(Drawable drawable) {
        left = drawable;
        invalidate();
    }

    public void setDrawableRight(Drawable drawable) {
        right = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        // For example, width 1000 and split 0.3 give x 300: the left drawable covers columns 0–300
        // and the right one 300–1000.
        float x = split * w;
        drawPart(canvas, left, 0, x, w, h);
        drawPart(canvas, right, x, w, w, h);

        canvas.drawLine(x, 0, x, h, linePaint);
    }

    /** Draws the drawable centre-cropped to the view, clipped to the columns from..to. */
    private void drawPart(Canvas canvas, Drawable d, float from, float to, int w, int h) {
        // Skips a missing drawable, or an empty side when the divider sits at 0 or at the full
        // width.
        if (d == null || to <= from) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // A drawable with no intrinsic size, such as a plain colour, is just stretched over the
        // view.
        if (dw <= 0 || dh <= 0) {
            d.setBounds(0, 0, w, h);
        } else {
            // Example: a 1000×500 view and a 400×400 drawable give scale max(2.5, 1.25) = 2.5, so
            // 1000×1000 with l 0 and t −250; 250 px are cut at top and bottom.
            float scale = Math.max(w / (float) dw, h / (float) dh);
            int sw = Math.round(dw * scale);
            int sh = Math.round(dh * scale);
            int l = (w - sw) / 2;
            int t = (h - sh) / 2;
            d.setBounds(l, t, l + sw, t + sh);
        }
        int save = canvas.save();
        canvas.clipRect(from, 0, to, h);
        d.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Guards the division by the width in moveTo.
        if (getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // keep the drag inside this view (no parent scrolling)
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event.getX());
                // Called after the last move, so click listeners and accessibility see a finished
                // drag.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture leaves the divider where it was.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        // Clamped, so x −20 gives 0, and any x beyond the width gives 1.
        split = Math.max(0f, Math.min(1f, x / getWidth()));
        invalidate();
    }
}
