package com.dravato.face.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activities registered by the screens that want to be closed together on logout or account
 * deletion. Weak references, so a destroyed activity is not kept alive.
 */
public class ActivityStack {
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /** Finishes every registered activity that is still alive and empties the list. */
    public static synchronized void removeAll() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
