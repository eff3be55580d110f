// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.EasyTracker: nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * Does nothing, unlike Google Analytics, which tracks the activity's start.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
