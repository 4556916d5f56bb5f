package com.zentania.sdk;

import java.util.ArrayList;

/**
 * Decides for which app in the foreground a mini app shows: the default shows for every app.
 */
public class DefaultFilter {
	int mode;
	ArrayList<String> entries = new ArrayList<String>();

	public DefaultFilter() {
	}

	boolean allows(String foregroundPackage) {
		return true;
	}

	boolean listed(String foregroundPackage) {
		return entries != null && entries.contains(foregroundPackage);
	}
}
