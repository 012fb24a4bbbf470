package com.dravato.face.ui.fragment.tab2.video.widgets;

import android.content.Context;

import androidx.annotation.NonNull;

import xyz.doikki.videoplayer.controller.BaseVideoController;

/**
 * A bare controller for the video pages: no layout, no gestures. The page's own overlay, added
 * with addControlComponent(view, true), reacts to the player states; the library drops it again
 * when the shared player is released to move to another page.
 */
public class TikTokController extends BaseVideoController {

    public TikTokController(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    /** There is no UI to confirm mobile-data playback, so it is never asked for. */
    @Override
    public boolean showNetWarning() {
        return false;
    }
}
