package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Date;
import java.util.Hashtable;

/**
 * A mini app as the SDK tracks it: on the app's side the agent's session of a client's mini app,
 * on the UI service's side an item of the sidebar. The mini app's own data is in info.
 */
class MiniAppSession {
	long id;
	ZentaniaMiniApp info;

	/* agent side */
	Date createdAt;
	Date lastUpdated;
	long sessionTimestamp;
	Hashtable<Integer, Handler> handlers;
	boolean shown;
	boolean startPending;
	boolean updatePending;
	boolean tapping;

	/* UI side */
	Date timestamp;
	Bitmap iconBitmap;
	boolean persistent = true;
	boolean builtIn;
	boolean ready;
	boolean pinned;
	boolean notifyPending;
	boolean badgeVisible;

	MiniAppSession() {
		info = new ZentaniaMiniApp();
	}

	MiniAppSession(Context context, ZentaniaMiniApp app) {
		id = app.appId;
		info = app;
	}
}
