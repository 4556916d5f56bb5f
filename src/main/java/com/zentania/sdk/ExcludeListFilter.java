package com.zentania.sdk;

/**
 * Shows the mini app unless one of the listed entries is in the foreground.
 */
public class ExcludeListFilter extends DefaultFilter {

	public ExcludeListFilter() {
		mode = 3;
	}

	@Override
	boolean allows(String foregroundPackage) {
		return !listed(foregroundPackage);
	}
}
