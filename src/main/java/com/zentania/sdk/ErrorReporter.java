package com.zentania.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps and logs the SDK's error reports, and reports uncaught errors too: the handler that init
 * installs records the crash, runs the crash callback given, then hands the crash on.
 */
class ErrorReporter {
	static final List<String> reports = new ArrayList<String>();
	private static Runnable crashCallback;
	private static boolean installed;
	private static String side = "client";

	/**
	 * @param client true for the app's side of the SDK (agent, receiver), false for the UI service
	 */
	static void init(Context context, boolean client) {
		init(context, client, null);
	}

	static synchronized void init(final Context context, boolean client, Runnable onCrash) {
		side = client ? "client" : "ui";
		if (onCrash != null) {
			crashCallback = onCrash;
		}
		if (!installed) {
			installed = true;
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable error) {
					report(context, error);
					if (crashCallback != null) {
						crashCallback.run();
					}
					if (previous != null) {
						previous.uncaughtException(thread, error);
					}
				}
			});
		}
	}

	static synchronized void report(Context context, Throwable error) {
		String report = side + ": " + error;
		reports.add(report);
		Log.e("ErrorReporter", report, error);
	}
}
