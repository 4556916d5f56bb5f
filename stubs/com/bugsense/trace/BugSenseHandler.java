package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for the BugSense crash reporting client (an outside reporting service, not served by a
 * registry). It sends nothing: it keeps the key of the session started, so that a run can read it.
 */
public class BugSenseHandler {
    private static String sessionKey;

    public static void initAndStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
    }

    public static String getSessionKey() {
        return sessionKey;
    }
}
