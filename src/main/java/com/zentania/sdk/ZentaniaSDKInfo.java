package com.zentania.sdk;

/**
 * Contains the current Zentania SDK version.
 */
public final class ZentaniaSDKInfo {
	/**
	 * The Zentania SDK version.
	 */
	public static final String ZENTANIA_SDK_VERSION = "0.9.4.163";

	private ZentaniaSDKInfo() {
		// Cannot be instantiated
	}
}
