package com.zentania.sdk;

/**
 * A mini app whose screen pops out of the sidebar. (flags 1)
 */
public class ZentaniaPopOutMiniApp extends ZentaniaMiniApp {

	ZentaniaPopOutMiniApp(ZentaniaMiniApp other) {
		super(other);
	}
}
