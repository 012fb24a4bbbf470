package com.dravato.face.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Outline;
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
    private final TextureView textureView;
    private final Executor mainExecutor;
    private float radius;

    /** Waiting for a texture. */
    private SurfaceRequest pending;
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
        };
    }

    private void provideIfReady() {
        SurfaceRequest request = pending;
        if (request == null) {
            return;
        }
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null) {
            return; // onSurfaceTextureAvailable comes with the first frame
        }
        pending = null;
        try {
            texture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
            Surface surface = new Surface(texture);
            given = texture;
            releaseGiven = false;
            request.provideSurface(surface, mainExecutor, result -> {
                surface.release();
                if (given == texture) {
                    given = null;
                    if (releaseGiven) {
                        texture.release();
                    }
                }
            });
        } catch (RuntimeException e) {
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

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::updateTransform);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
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
