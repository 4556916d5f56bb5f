package com.zentania.sdk;

/**
 * A mini app that a notification brings to the bubble. (flags 2)
 */
public class ZentaniaNotificationMiniApp extends ZentaniaMiniApp {

	ZentaniaNotificationMiniApp(ZentaniaMiniApp other) {
		super(other);
	}
}
