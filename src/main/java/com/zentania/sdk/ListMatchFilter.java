package com.zentania.sdk;

/**
 * Shows the mini app only while one of the listed entries is in the foreground.
 */
public class ListMatchFilter extends DefaultFilter {

	public ListMatchFilter() {
		mode = 4;
	}

	@Override
	boolean allows(String foregroundPackage) {
		return listed(foregroundPackage);
	}
}
