package com.zentania.sdk;

/**
 * Filters by the application in the foreground.
 */
public class ZentaniaApplicationFilterList {

	/** Shows the mini app only over the listed applications. */
	public static class WhiteList extends ListMatchFilter {
		public WhiteList() {
			mode = 1;
		}
	}

	/** Shows the mini app over every application but the listed ones. */
	public static class BlackList extends ExcludeListFilter {
		public BlackList() {
			mode = 2;
		}
	}
}
