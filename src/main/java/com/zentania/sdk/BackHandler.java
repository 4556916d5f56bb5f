package com.zentania.sdk;

/**
 * A view in the sidebar's apps area that may take the Back key before the sidebar does.
 */
interface BackHandler {
	/**
	 * @return true when the view consumed Back.
	 */
	boolean onBackPressed();
}
