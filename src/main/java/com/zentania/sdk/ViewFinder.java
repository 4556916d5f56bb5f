package com.zentania.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates the sidebar layout and finds its views by id name (the SDK has no R of its own).
 */
class ViewFinder {
	private static final String LAYOUT_NAME = "zentania_sidebar";

	private final Context context;
	private View root;

	/**
	 * @param parent when not null the inflated layout is added to it.
	 */
	ViewFinder(Context context, ViewGroup parent) {
		this.context = context;
		int layoutId = context.getResources().getIdentifier(LAYOUT_NAME, "layout", context.getPackageName());

		if (layoutId == 0) {
			throw new IllegalStateException("Missing layout " + LAYOUT_NAME);
		}
		root = LayoutInflater.from(context).inflate(layoutId, parent, false);

		if (parent != null) {
			parent.addView(root);
		}
	}

	/**
	 * @return the view with that id name, or null.
	 */
	View findView(String idName) {
		int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
		return id != 0 && root != null ? root.findViewById(id) : null;
	}

	/**
	 * Takes the view out of its parent; the root is forgotten.
	 */
	void removeView(View view) {
		if (view == null) {
			return;
		}

		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		if (view == root) {
			root = null;
		}
	}
}
