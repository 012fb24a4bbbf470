/*
 * A view that the player's controller drives as one of its control components. The controller
 * first hands it a ControlWrapper through attach; a tap then toggles playback through that
 * wrapper. Each play-state change shows or hides the inflated thumbnail and the play sign, which
 * is built in code after inflation.
 */
package com.dravato.face.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravato.face.R;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * Overlay of one video page, added to the player's controller: the cover thumbnail (its child
 * iv_thumb in the layout) until the video plays, a play sign while it is paused, and a tap to play
 * or pause.
 */
public class ANView1 extends FrameLayout implements IControlComponent {
    private ImageView thumb;
    private ImageView playIcon;
    private ControlWrapper controlWrapper;

    public ANView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taps do nothing until attach has supplied a wrapper.
        setOnClickListener(v -> {
            if (controlWrapper != null) {
                controlWrapper.togglePlay();
            }
        });
    }

    /** Finds the thumbnail and puts the play sign on top. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onPlayStateChanged relies on this lookup having found the thumbnail.
        thumb = findViewById(R.id.iv_thumb);
        // 64 dp in pixels; at density 3 this is 192 px.
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        playIcon = new ImageView(getContext());
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        playIcon.setAlpha(0.8f);
        playIcon.setVisibility(GONE);
        // Added last, so it draws above the thumbnail.
        addView(playIcon, new LayoutParams(size, size, Gravity.CENTER));
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        this.controlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            case VideoView.STATE_IDLE:
            case VideoView.STATE_ERROR:
                thumb.setVisibility(VISIBLE);
                playIcon.setVisibility(GONE);
                break;
            case VideoView.STATE_PLAYING:
                thumb.setVisibility(GONE);
                playIcon.setVisibility(GONE);
                break;
            case VideoView.STATE_PAUSED:
                thumb.setVisibility(GONE);
                playIcon.setVisibility(VISIBLE);
                break;
            // Any other state, such as preparing or buffering, leaves both views as they were.
            default:
                break;
        }
    }

    /**
     * The remaining callbacks are required by IControlComponent and have nothing to show here.
     */
    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
