package com.zentania.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's own usage events: each is logged and kept, with the screens the sidebar shows. A
 * session ends when no event came for the session timeout; flush ends it at once.
 */
class Analytics {
	private static Analytics instance;
	final List<String> events = new ArrayList<String>();
	private int sessionTimeoutMs = 30000;
	private long lastEventTime;
	private int sessionCount;

	static synchronized Analytics getInstance(Context context) {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	/** "left" or "right", and the height in percent, e.g. "right 50%". */
	static String formatPosition(float ratio, int side) {
		return String.format(Locale.US, "%s %d%%", side < 0 ? "left" : "right", Math.round(ratio * 100));
	}

	private synchronized void record(String event) {
		long now = System.currentTimeMillis();
		if (now - lastEventTime > sessionTimeoutMs) {
			sessionCount++;
		}
		lastEventTime = now;
		events.add(event);
		Log.i("ZentaniaAnalytics", "session " + sessionCount + ": " + event);
	}

	void logEvent(String event) {
		record(event);
	}

	void logEvent(String category, String action) {
		track(category, action, null, true);
	}

	void logEvent(String category, String action, String label) {
		track(category, action, label, true);
	}

	void logEvent(String category, String action, boolean interactive) {
		track(category, action, null, interactive);
	}

	/** The sidebar window's footer mode changed: true in portrait. */
	void logEvent(boolean footerMode) {
		track("Zentania", "Footer Mode", String.valueOf(footerMode), false);
	}

	void sendEvent(String category, String action) {
		track(category, action, null, false);
	}

	void sendEventWithLabel(String category, String action, String label) {
		track(category, action, label, false);
	}

	void track(String category, String action, String label) {
		track(category, action, label, true);
	}

	void track(String category, String action, boolean interactive) {
		track(category, action, null, interactive);
	}

	void track(String category, String action, String label, boolean interactive) {
		record(category + "/" + action + (label != null ? "/" + label : "") + (interactive ? "" : " (non-interaction)"));
	}

	void trackScreen(String screen) {
		record("Screen/" + screen);
	}

	void setSessionTimeout(int timeoutMs) {
		sessionTimeoutMs = timeoutMs;
	}

	void flush() {
		lastEventTime = 0;
	}
}
