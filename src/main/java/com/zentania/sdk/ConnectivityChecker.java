package com.zentania.sdk;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network state for the UI service: whether the device is online, and whether the user allows
 * background data, which the notification hints count as.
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

	@SuppressWarnings("deprecation")
	boolean isAllowed() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getBackgroundDataSetting();
	}
}
