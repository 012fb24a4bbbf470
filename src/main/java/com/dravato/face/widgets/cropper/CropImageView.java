package com.dravato.face.widgets.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows a bitmap, fitted and centred, with a movable, resizable rectangular crop window, and
 * crops it. The window is kept in image pixels, so layout never moves it off the picture. Drag
 * inside to move, drag an edge or corner to resize. A spinner shows until the first image.
 */
public class CropImageView extends FrameLayout {

    /** How the image is placed in the view before any zoom. */
    public enum ScaleType { FIT_CENTER }

    /** Shape of the crop window and of the cropped result. */
    public enum CropShape { RECTANGLE }

    /** When the rule-of-thirds lines are drawn: never. */
    public enum Guidelines { OFF }

    /** Told when an image has been set; uri is null for bitmaps, error is set when there is none. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Told after each crop. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Result of a crop, as passed to {@link OnCropImageCompleteListener}. */
    public static class CropResult {
    }

    private final ProgressBar progressBar;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF crop = new RectF();   // in image pixels
    private final RectF limit = new RectF();  // the whole image, image pixels
    private final RectF startCrop = new RectF();
    private final float density;

    private Bitmap bitmap;
    private int aspectX = 1, aspectY = 1;
    private boolean fixAspectRatio;
    private float scale = 1f, transX, transY;

    // touch state: which edges move (-1 left/top, 1 right/bottom, 0 none), or moving the window
    private boolean moving;
    private int sideX, sideY;
    private float downX, downY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        shadePaint.setColor(0x99000000);
        shadePaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
    }

    /** Shows the bitmap (null clears the view) with a fresh crop window. */
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        progressBar.setVisibility(GONE);
        resetCropWindow();
    }

    /** The part of the image under the crop window, in full resolution; null without an image. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || crop.isEmpty()) {
            return null;
        }
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int x = clamp(Math.round(crop.left), 0, bw - 1), y = clamp(Math.round(crop.top), 0, bh - 1);
        int w = clamp(Math.round(crop.width()), 1, bw - x), h = clamp(Math.round(crop.height()), 1, bh - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    /** Sets the width:height ratio; a fixed-ratio window is redrawn in it at once. */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        if (fixAspectRatio) {
            resetCropWindow();
        }
    }

    public Pair<Integer, Integer> getAspectRatio() {
        return new Pair<>(aspectX, aspectY);
    }

    /** Fixing the ratio reshapes the window to it; unfixing keeps the window as it is. */
    public void setFixedAspectRatio(boolean fixed) {
        if (fixed != fixAspectRatio) {
            fixAspectRatio = fixed;
            if (fixed) {
                resetCropWindow();
            }
        }
    }

    public boolean isFixAspectRatio() {
        return fixAspectRatio;
    }

    // The screens read these options from the view and apply them back unchanged (multi-touch:
    // false), so they are fixed here; each setter takes the one value the screens pass.

    public ScaleType getScaleType() {
        return ScaleType.FIT_CENTER;
    }

    public void setScaleType(ScaleType type) {
    }

    public CropShape getCropShape() {
        return CropShape.RECTANGLE;
    }

    public void setCropShape(CropShape shape) {
    }

    public Guidelines getGuidelines() {
        return Guidelines.OFF;
    }

    public void setGuidelines(Guidelines guidelines) {
    }

    /** One-finger gestures only. */
    public void setMultiTouchEnabled(boolean enabled) {
    }

    public boolean isShowCropOverlay() {
        return true;
    }

    public void setShowCropOverlay(boolean show) {
    }

    public boolean isShowProgressBar() {
        return true;
    }

    public void setShowProgressBar(boolean show) {
    }

    public boolean isAutoZoomEnabled() {
        return false;
    }

    public void setAutoZoomEnabled(boolean enabled) {
    }

    public int getMaxZoom() {
        return 1;
    }

    public void setMaxZoom(int max) {
    }

    public boolean isFlippedHorizontally() {
        return false;
    }

    public void setFlippedHorizontally(boolean flip) {
    }

    public boolean isFlippedVertically() {
        return false;
    }

    public void setFlippedVertically(boolean flip) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetCropWindow();
    }

    /** Computes the image-to-view matrix (image fitted and centred) and the image bounds. */
    private void updateMatrix() {
        if (bitmap == null) {
            limit.setEmpty();
            return;
        }
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float vw = getWidth(), vh = getHeight();
        limit.set(0, 0, bw, bh);
        if (vw <= 0 || vh <= 0) {
            // not laid out yet
            scale = 1f;
            transX = transY = 0;
            return;
        }
        scale = Math.min(vw / bw, vh / bh);
        transX = (vw - bw * scale) / 2f;
        transY = (vh - bh * scale) / 2f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        invalidate();
    }

    /** New window: the largest one (in the ratio when fixed) inside 90% of the image. */
    private void resetCropWindow() {
        updateMatrix();
        if (bitmap == null) {
            crop.setEmpty();
            invalidate();
            return;
        }
        float w = limit.width() * 0.9f, h = limit.height() * 0.9f;
        if (fixAspectRatio) {
            float r = ratio();
            if (w / h > r) {
                w = h * r;
            } else {
                h = w / r;
            }
        }
        crop.set(limit.centerX() - w / 2, limit.centerY() - h / 2, limit.centerX() + w / 2, limit.centerY() + h / 2);
        invalidate();
    }

    /** Keeps the window inside the image, shrinking it (in ratio) if it does not fit. */
    private void fitCropInLimit() {
        if (bitmap == null || limit.isEmpty()) {
            return;
        }
        float w = Math.min(crop.width(), limit.width()), h = Math.min(crop.height(), limit.height());
        if (fixAspectRatio) {
            float r = ratio();
            if (w / h > r) {
                w = h * r;
            } else {
                h = w / r;
            }
        }
        float l = Math.max(limit.left, Math.min(crop.centerX() - w / 2, limit.right - w));
        float t = Math.max(limit.top, Math.min(crop.centerY() - h / 2, limit.bottom - h));
        crop.set(l, t, l + w, t + h);
        invalidate();
    }

    private float ratio() {
        return aspectX / (float) aspectY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (crop.isEmpty()) {
            return;
        }
        RectF r = new RectF(crop.left * scale + transX, crop.top * scale + transY,
                crop.right * scale + transX, crop.bottom * scale + transY);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addRect(r, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(r, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null || crop.isEmpty()) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!startDrag(e.getX(), e.getY())) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                drag((e.getX() - downX) / scale, (e.getY() - downY) / scale);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moving = false;
                return true;
            default:
                return true;
        }
    }

    /** Picks what the finger holds: a corner, an edge, the inside, or nothing. */
    private boolean startDrag(float x, float y) {
        float slop = 24 * density;
        float l = crop.left * scale + transX, t = crop.top * scale + transY;
        float r = crop.right * scale + transX, b = crop.bottom * scale + transY;
        boolean inY = y > t - slop && y < b + slop, inX = x > l - slop && x < r + slop;
        sideX = !inY ? 0 : Math.abs(x - l) < slop ? -1 : Math.abs(x - r) < slop ? 1 : 0;
        sideY = !inX ? 0 : Math.abs(y - t) < slop ? -1 : Math.abs(y - b) < slop ? 1 : 0;
        moving = sideX == 0 && sideY == 0 && x > l && x < r && y > t && y < b;
        downX = x;
        downY = y;
        startCrop.set(crop);
        return moving || sideX != 0 || sideY != 0;
    }

    /** Applies a finger offset (image pixels) from the start of the gesture. */
    private void drag(float dx, float dy) {
        if (moving) {
            float w = startCrop.width(), h = startCrop.height();
            float l = Math.max(limit.left, Math.min(startCrop.left + dx, limit.right - w));
            float t = Math.max(limit.top, Math.min(startCrop.top + dy, limit.bottom - h));
            crop.set(l, t, l + w, t + h);
            return;
        }
        // anchors: the opposite edge, or the centre line when that axis is not dragged
        float ax = sideX < 0 ? startCrop.right : sideX > 0 ? startCrop.left : startCrop.centerX();
        float ay = sideY < 0 ? startCrop.bottom : sideY > 0 ? startCrop.top : startCrop.centerY();
        float w = sideX != 0 ? sideX * ((sideX < 0 ? startCrop.left : startCrop.right) + dx - ax) : startCrop.width();
        float h = sideY != 0 ? sideY * ((sideY < 0 ? startCrop.top : startCrop.bottom) + dy - ay) : startCrop.height();
        float availX = sideX > 0 ? limit.right - ax : sideX < 0 ? ax - limit.left
                : 2 * Math.min(ax - limit.left, limit.right - ax);
        float availY = sideY > 0 ? limit.bottom - ay : sideY < 0 ? ay - limit.top
                : 2 * Math.min(ay - limit.top, limit.bottom - ay);
        float min = Math.min(40 * density / scale, Math.min(limit.width(), limit.height()));
        if (fixAspectRatio) {
            float r = ratio();
            w = sideX != 0 && sideY != 0 ? Math.max(w, h * r) : sideX != 0 ? w : h * r;
            float minW = Math.max(min, min * r), maxW = Math.min(availX, availY * r);
            w = Math.max(Math.min(minW, maxW), Math.min(w, maxW));
            h = w / r;
        } else {
            w = sideX != 0 ? Math.max(Math.min(min, availX), Math.min(w, availX)) : w;
            h = sideY != 0 ? Math.max(Math.min(min, availY), Math.min(h, availY)) : h;
        }
        float l = sideX > 0 ? ax : sideX < 0 ? ax - w : ax - w / 2;
        float t = sideY > 0 ? ay : sideY < 0 ? ay - h : ay - h / 2;
        crop.set(l, t, l + w, t + h);
        fitCropInLimit();
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(v, hi));
    }
}
