package com.dravato.face.ui.fragment.tab2.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Base of the screens that play video with one shared player. onCreate sets getLayoutResId() as
 * the content (when non-zero) and then calls initView(), where subclasses do their setup and
 * create mVideoView; the player is then paused, resumed and released with the screen. Not
 * abstract: some screens extend it raw and set their content themselves.
 */
public class BaseActivity<T extends VideoView> extends com.dravato.face.ui.activities.BaseActivity {

    protected T mVideoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }
        if (getTitleResId() != 0) {
            setTitle(getTitleResId());
        }
        initView();
    }

    /** Content layout, or 0 when the subclass sets its content itself. */
    protected int getLayoutResId() {
        return 0;
    }

    /** Title string of the screen, or 0 for none. */
    protected int getTitleResId() {
        return 0;
    }

    /** Called once from onCreate, after the content is set. */
    protected void initView() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.release();
        }
    }

    @Override
    public void onBackPressed() {
        // The player handles Back itself while it is full screen.
        if (mVideoView == null || !mVideoView.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
