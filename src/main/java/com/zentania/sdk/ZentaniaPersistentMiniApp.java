package com.zentania.sdk;

import android.content.Context;

/**
 * A mini app that stays on the bubble until it is removed.
 */
public class ZentaniaPersistentMiniApp extends ZentaniaMiniApp {

	public ZentaniaPersistentMiniApp(Context context, Class<?> cls) {
		super(context, cls, 3);
	}

	ZentaniaPersistentMiniApp(ZentaniaMiniApp other) {
		super(other);
	}

	/**
	 * @param allow whether the user may remove the mini app from the sidebar
	 */
	public void allowUserToDismiss(boolean allow) {
		enabled = allow;
	}

	/** Whether the mini app shows only for some foreground apps or addresses. */
	public boolean hasFilter() {
		return extension != null;
	}
}
