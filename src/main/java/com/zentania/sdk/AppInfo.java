package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A built-in item of the UI service (Search, Settings): never dismissable by the user.
 */
class AppInfo extends ZentaniaMiniApp {
	/** The request that last opened the item's screen. */
	long sequence;
	Bitmap menuIcon;

	AppInfo(Context context, long id, String title) {
		appId = id;
		contentTitle = title;
		enabled = false;
	}

	void setMenuIcon(Bitmap icon) {
		menuIcon = icon;
	}
}
