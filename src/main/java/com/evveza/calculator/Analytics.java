/*
 * Wraps Google Analytics in one shared instance built from the application context. activityStart
 * and activityStop bracket each visible activity and set or clear the tracker's screen name. Every
 * sendEvent overload funnels into the four-argument form, which tags each hit with the Zentania
 * SDK version and whether a mini app is in browser mode.
 */
package com.evveza.calculator;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;
import com.zentania.sdk.ZentaniaPersistentMiniApp;
import com.zentania.sdk.ZentaniaSDKInfo;

public class Analytics {
    private static final Object sInstanceLock = new Object();
    private static Analytics sInstance = null;

    /**
     * Custom dimension indices for Fields.customDimension: index 3 carries the browser-mode flag
     * as "true" or "false", and index 2 carries the SDK version.
     */
    static final int BROWSER_MODE_ENABLED = 3;
    static final int ZENTANIA_VERSION = 2;

    EasyTracker mEasyTracker;
    Tracker mTracker;
    private Context mContext;

    private Analytics(Context context) {
        // Keeping the application context rather than the caller's means the shared instance holds
        // no reference to a particular activity.
        mContext = context.getApplicationContext();
        init();
    }

    static Analytics getInstance(Context context) {
        // The lock makes concurrent first calls build only one instance; the context passed on any
        // later call is ignored.
        synchronized (sInstanceLock) {
            if(sInstance == null) {
                sInstance = new Analytics(context);
            }
        }
        return sInstance;
    }

    private void init() {
        mEasyTracker = EasyTracker.getInstance(mContext);
        final String trackerId = mContext.getResources().getString(R.string.ga_trackingId);
        mTracker = GoogleAnalytics.getInstance(mContext).getTracker(trackerId);
        // Setting the version on the tracker attaches it to every hit, not only to the events sent
        // below.
        mTracker.set(Fields.customDimension(ZENTANIA_VERSION), ZentaniaSDKInfo.ZENTANIA_SDK_VERSION);
    }

    void activityStart(Activity activity) {
        mEasyTracker.activityStart(activity);
        mTracker.set(Fields.SCREEN_NAME, activity.getClass().getName());
    }

    void activityStop(Activity activity) {
        mEasyTracker.activityStop(activity);
        // Clearing the screen name stops hits sent after the stop from being credited to the
        // stopped activity.
        mTracker.set(Fields.SCREEN_NAME, null);
    }

    private boolean isMiniAppInBrowserMode() {
        boolean isInBrowserMode = false;
        final Zentania zentania = Zentania.getInstance(mContext);
        // Each pass overwrites the flag, so the result is the last mini app's filter state, and
        // false when there are no mini apps.
        for(ZentaniaMiniApp miniApp : zentania.getAllMiniApps()) {
            isInBrowserMode = ((ZentaniaPersistentMiniApp)miniApp).hasFilter();
        }
        return isInBrowserMode;
    }

    void sendEvent(String category, String action) {
        sendEvent(category, action, null, null);
    }

    void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, null);
    }

    /**
     * The shorter overloads pass null for the label and value they lack, so every event carries
     * the same two dimensions.
     */
    void sendEvent(String category, String action, String label, Long value) {
        mTracker.send(MapBuilder.createEvent(category, action, label, value)
                .set(Fields.customDimension(ZENTANIA_VERSION), ZentaniaSDKInfo.ZENTANIA_SDK_VERSION)
                .set(Fields.customDimension(BROWSER_MODE_ENABLED), String.valueOf(isMiniAppInBrowserMode()))
                .build());
    }
}
