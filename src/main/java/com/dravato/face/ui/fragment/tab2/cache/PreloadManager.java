package com.dravato.face.ui.fragment.tab2.cache;

import android.content.Context;

/**
 * Preloading of the videos next to the playing page. No local video proxy cache is served here,
 * so nothing is prefetched: getPlayUrl hands back the URL itself, the player streams it, and the
 * pager's preload calls have nothing to start, pause or cancel.
 */
public class PreloadManager {
    private static PreloadManager instance;

    private PreloadManager() {
    }

    /** The context is not needed while there is no cache; kept for the callers' signature. */
    public static synchronized PreloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreloadManager();
        }
        return instance;
    }

    /** The pager is idle again around position; with no cache there is nothing to preload. */
    public void resumePreload(int position, boolean isReverseScroll) {
    }

    /** The pager started moving; with no cache there is no preload to pause. */
    public void pausePreload(int position, boolean isReverseScroll) {
    }

    /** The address the player should open for rawUrl: the URL itself, as nothing is cached. */
    public String getPlayUrl(String rawUrl) {
        return rawUrl;
    }

    /** The screen closes; with no cache there are no preload tasks to drop. */
    public void removeAllPreloadTask() {
    }
}
