/*
 * A mini app type that builds its base with flags 4, whether from a content intent or an activity
 * class; copying defers to the base.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * A mini app that shows web pages (flags 4).
 */
public class BrowserMiniAppBase extends ZentaniaMiniApp {

	BrowserMiniAppBase(Context context, Intent contentIntent) {
		super(context, contentIntent, 4);
	}

	BrowserMiniAppBase(Context context, Class<?> cls) {
		super(context, cls, 4);
	}

	BrowserMiniAppBase(ZentaniaMiniApp other) {
		super(other);
	}
}
