package com.dravato.face.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

/**
 * Camera preview clipped to a rounded rectangle (a circle when the radius is half the size).
 * It shows CameraX's Preview on a TextureView: {@link #createSurfaceProvider()} hands the camera
 * a Surface on the view's SurfaceTexture and keeps the picture upright and centre-cropped.
 */
public class RoundPreview extends FrameLayout implements TextureView.SurfaceTextureListener {
    /** How long a camera request waits for the view's own texture before a stand-in is used. */
    private static final long TEXTURE_WAIT_MS = 500;
    private final TextureView textureView;
    private final Path clip = new Path();
    private final Executor mainExecutor;
    private float radius;

    /** Waiting for a texture. */
    private SurfaceRequest pending;
    /** Served, and whether with a stand-in texture because the view had none. */
    private SurfaceRequest served;
    private boolean servedDetached;
    /** The view had its chance to make a texture (a visible one has it after its first frame). */
    private boolean waited;
    private final Runnable stopWaiting = () -> {
        waited = true;
        provideIfReady();
    };
    private Size resolution;
    private SurfaceRequest.TransformationInfo info;
    /** The view's texture while the camera draws into it. */
    private SurfaceTexture given;
    private boolean releaseGiven;

    public RoundPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainExecutor = ContextCompat.getMainExecutor(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius());
            }
        });
        setClipToOutline(true);
    }

    /** Corner radius in pixels. */
    public void setRadius(int px) {
        radius = px;
        updateClip();
        invalidateOutline();
        invalidate();
    }

    /** The provider to give to {@code Preview.setSurfaceProvider}. */
    public Preview.SurfaceProvider createSurfaceProvider() {
        return request -> {
            if (pending != null) {
                pending.willNotProvideSurface();
            }
            pending = request;
            waited = false;
            resolution = request.getResolution();
            request.addRequestCancellationListener(mainExecutor, () -> {
                if (pending == request) {
                    pending = null;
                }
            });
            request.setTransformationInfoListener(mainExecutor, transformationInfo -> {
                info = transformationInfo;
                updateTransform();
            });
            provideIfReady();
            if (pending == request) {
                removeCallbacks(stopWaiting);
                postDelayed(stopWaiting, TEXTURE_WAIT_MS);
            }
        };
    }

    private void provideIfReady() {
        SurfaceRequest request = pending;
        if (request == null) {
            return;
        }
        SurfaceTexture texture = textureView.getSurfaceTexture();
        boolean detached = false;
        if (texture == null) {
            if (!isAttachedToWindow() || (textureView.isHardwareAccelerated() && !waited)) {
                return; // onSurfaceTextureAvailable comes with the first frame
            }
            // The view makes no texture (software drawing, or hidden): the camera still gets a
            // detached one, so capture and analysis run. Once the view's own texture appears the
            // request is invalidated and the camera asks again.
            detached = true;
        }
        pending = null;
        try {
            if (detached) {
                texture = new SurfaceTexture(false);
            }
            texture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
            Surface surface = new Surface(texture);
            SurfaceTexture used = texture;
            boolean standIn = detached;
            if (!standIn) {
                given = used;
                releaseGiven = false;
            }
            served = request;
            servedDetached = standIn;
            request.provideSurface(surface, mainExecutor, result -> {
                surface.release();
                if (standIn) {
                    used.release();
                } else if (given == used) {
                    given = null;
                    if (releaseGiven) {
                        used.release();
                    }
                }
            });
        } catch (RuntimeException | LinkageError e) {
            request.willNotProvideSurface();
            return;
        }
        updateTransform();
    }

    /** Fits the camera buffer into the view: rotated upright, mirrored if needed, centre-cropped. */
    private void updateTransform() {
        int vw = textureView.getWidth();
        int vh = textureView.getHeight();
        if (info == null || resolution == null || vw == 0 || vh == 0) {
            return;
        }
        int bw = resolution.getWidth();
        int bh = resolution.getHeight();
        int rotation = info.getRotationDegrees();
        boolean swap = rotation % 180 != 0;
        float uprightW = swap ? bh : bw;
        float uprightH = swap ? bw : bh;
        float cx = vw / 2f;
        float cy = vh / 2f;
        Matrix matrix = new Matrix();
        // the view stretches the buffer over its bounds: undo that, then turn it upright
        matrix.setScale(bw / (float) vw, bh / (float) vh, cx, cy);
        matrix.postRotate(rotation, cx, cy);
        float scale = Math.max(vw / uprightW, vh / uprightH);
        matrix.postScale(info.isMirroring() ? -scale : scale, scale, cx, cy);
        textureView.setTransform(matrix);
    }

    private float cornerRadius() {
        return Math.min(radius, Math.min(getWidth(), getHeight()) / 2f);
    }

    private void updateClip() {
        clip.reset();
        float r = cornerRadius();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClip();
        post(this::updateTransform);
    }

    /** Clips in software drawing too, where the outline is not used. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(this::provideIfReady);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (served != null && servedDetached) {
            // move the camera from the stand-in texture to the view's own
            servedDetached = false;
            served.invalidate();
        }
        provideIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (surface == given) {
            // the camera still draws into it: release it once the camera lets go
            releaseGiven = true;
            return false;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
