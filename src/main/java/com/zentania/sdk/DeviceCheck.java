package com.zentania.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Tells whether the device can show the sidebar.
 */
class DeviceCheck {

	/** Overlay windows with hardware layers: Android 4.0 and later. */
	static boolean isSupported(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** Android 3.x tablets, which have the overlay windows but no phone layout. */
	static boolean isAlternativeSupported(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}
}
