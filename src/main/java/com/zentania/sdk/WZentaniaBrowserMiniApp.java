package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

public class WZentaniaBrowserMiniApp extends BrowserMiniAppBase {

	public WZentaniaBrowserMiniApp(Context context, Intent contentIntent) {
		super(context, contentIntent);
	}

	public WZentaniaBrowserMiniApp(Context context, Class<?> cls) {
		super(context, cls);
	}

}
