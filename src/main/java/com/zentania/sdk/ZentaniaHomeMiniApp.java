package com.zentania.sdk;

/**
 * A mini app that shows over the home screen. (flags 6)
 */
public class ZentaniaHomeMiniApp extends ZentaniaMiniApp {

	ZentaniaHomeMiniApp(ZentaniaMiniApp other) {
		super(other);
	}
}
