package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v3 field names used by the app.
 */
public class Fields {
    public static final String SCREEN_NAME = "&cd";
    static final String HIT_TYPE = "&t";

    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
