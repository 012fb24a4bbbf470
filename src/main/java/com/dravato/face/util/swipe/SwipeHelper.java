/*
 * Only the activity that last resumed is acted on, and one touch gesture at a time.
 * processTouchEvent checks on ACTION_DOWN whether the touch began near the left edge, and on
 * ACTION_MOVE turns it into a swipe once it passes the touch slop going mostly right. While
 * swiping, the content view follows the finger; on ACTION_UP the content either slides off and the
 * activity finishes, or springs back. The fields tracking, swiping, downX and downY carry the
 * gesture from one call to the next, and the lifecycle callbacks reset them and switch the target
 * activity.
 */
package com.dravato.face.util.swipe;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Swipe from the left edge to go back. Screens pass every touch to processTouchEvent from
 * dispatchTouchEvent; the helper acts on the resumed activity, which it learns from the
 * lifecycle callbacks AppLoader registers.
 */
public class SwipeHelper implements Application.ActivityLifecycleCallbacks {
    /**
     * One shared instance, so the lifecycle registration and every screen's dispatchTouchEvent see
     * the same target activity and gesture state.
     */
    private static final SwipeHelper INSTANCE = new SwipeHelper();
    /** A swipe must start this close to the left edge. */
    private static final float EDGE_DP = 24f;
    /** Released past this fraction of the width, the swipe closes the screen. */
    private static final float CLOSE_FRACTION = 0.3f;

    /**
     * Held weakly, so the helper does not keep a closed activity alive; emptied on pause, so
     * touches between a pause and the next resume are ignored.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * tracking means the touch began in the edge strip and has not yet been ruled out as vertical;
     * swiping means the gesture has taken over and the content is moving.
     */
    private boolean tracking;
    private boolean swiping;
    private float downX;
    private float downY;

    public static SwipeHelper instance() {
        return INSTANCE;
    }

    /**
     * Returns true when the event belongs to an edge swipe and must not reach the views. When a
     * swipe starts, the views get a cancel for the touch they had seen so far.
     */
    public boolean processTouchEvent(MotionEvent ev) {
        Activity activity = current.get();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Edge strip in pixels; at density 3 that is 72 px.
                float edge = EDGE_DP * activity.getResources().getDisplayMetrics().density;
                tracking = ev.getX() <= edge;
                swiping = false;
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping) {
                    int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                    // A swipe needs more rightward travel than the slop, and more than the
                    // vertical travel. With slop 24: dx 30, dy 10 starts a swipe; dx 30, dy 40
                    // does not.
                    if (dx > slop && dx > Math.abs(dy)) {
                        swiping = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        // Goes straight to the view hierarchy, not back through the activity's
                        // dispatchTouchEvent, so this helper does not see its own cancel.
                        activity.getWindow().superDispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else {
                        // Vertical travel past the slop drops tracking for the rest of the
                        // gesture, so lists can scroll normally.
                        if (Math.abs(dy) > slop) {
                            tracking = false;
                        }
                        return false;
                    }
                }
                // Clamped at 0, so dragging back left of the start point never pushes the content
                // past its resting place.
                content.setTranslationX(Math.max(0f, dx));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (!swiping) {
                    return false;
                }
                swiping = false;
                int width = content.getWidth();
                // A cancel always springs back. For width 1080, the finger must be released more
                // than 324 px right of where it went down.
                boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && ev.getX() - downX > width * CLOSE_FRACTION;
                if (close) {
                    content.animate().translationX(width).setDuration(150)
                            .withEndAction(() -> {
                                // Runs only after the slide-out ends; the zero transition stops a
                                // second exit animation from playing over content that is already
                                // off screen.
                                activity.finish();
                                activity.overridePendingTransition(0, 0);
                            }).start();
                } else {
                    content.animate().translationX(0f).setDuration(150).start();
                }
                return true;
            default:
                // Other actions, such as a second finger, are swallowed only while a swipe is
                // under way.
                return swiping;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Reset so a half-done gesture from the previous screen cannot carry over.
        current = new WeakReference<>(activity);
        tracking = false;
        swiping = false;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Compared first, so a late pause from an older activity does not clear a newer target.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
