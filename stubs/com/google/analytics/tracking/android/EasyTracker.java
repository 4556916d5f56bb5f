package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Analytics v3 automatic activity tracker: a start sends a screen view
 * hit named after the activity, and the activities running are counted.
 */
public class EasyTracker extends Tracker {
    private static EasyTracker instance;
    private int activitiesActive;

    private EasyTracker() {
        super(null);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        activitiesActive++;
        set(Fields.SCREEN_NAME, activity.getClass().getName());
        send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
        activitiesActive--;
    }

    public int getActivitiesActive() {
        return activitiesActive;
    }
}
