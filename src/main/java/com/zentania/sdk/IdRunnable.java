package com.zentania.sdk;

import android.view.WindowManager;

/**
 * An action about one item, whose id is set before it runs.
 */
abstract class IdRunnable implements Runnable {
	Object id;
	WindowManager windowManager;
}
