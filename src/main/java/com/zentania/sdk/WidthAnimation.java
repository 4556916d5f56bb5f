/*
 * Animates a view's layout width each frame to the expanded width scaled by progress, rising from
 * 0 when expanding or falling to 0 when collapsing; set the direction before starting.
 */
package com.zentania.sdk;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width between 0 and an expanded width.
 */
class WidthAnimation extends Animation {
	private final View target;
	private final int expandedWidth;
	private boolean expanding = true;

	WidthAnimation(View target, int expandedWidth) {
		this.target = target;
		this.expandedWidth = expandedWidth;
	}

	void setExpanding() {
		expanding = true;
	}

	void setCollapsing() {
		expanding = false;
	}

	int getExpandedWidth() {
		return expandedWidth;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = target.getLayoutParams();

		if (params != null) {
			// Collapsing runs progress backward: with expandedWidth 200 at interpolatedTime 0.25,
			// f is 0.75 and the width becomes 150.
			float f = expanding ? interpolatedTime : 1f - interpolatedTime;
			params.width = Math.round(expandedWidth * f);
			// Changing the params alone does not lay the view out again.
			target.requestLayout();
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
