package com.zentania.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Network state for the UI service: whether the device is online, and whether the user allows
 * the app background data, which the notification hints need.
 */
class ConnectivityChecker {
	private static ConnectivityChecker instance;
	private final Context context;

	private ConnectivityChecker(Context context) {
		this.context = context.getApplicationContext();
	}

	static synchronized ConnectivityChecker getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectivityChecker(context);
		}
		return instance;
	}

	boolean isOnline() {
		return AppUtils.isNetworkConnected(context);
	}

	/** False while the user restricts the app's background data (Data Saver, Android 7 and later). */
	boolean isAllowed() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
				|| ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getRestrictBackgroundStatus()
						!= ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}
}
