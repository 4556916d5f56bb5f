/*
 * Draws the icon through the base class, then, while the badge is visible, a red circle in the
 * top-right corner with the count in white bold text when the count is positive.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A mini app's footer button: its icon, with a red badge holding the notification count in the top
 * right corner when the badge is visible.
 */
class MiniAppIconView extends SimpleButtonBase {
	private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean badgeVisible;
	private int badgeCount;

	MiniAppIconView(Context context) {
		super(context);
		badgePaint.setColor(0xFFE53935);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}

	void setBadgeVisible(boolean visible) {
		badgeVisible = visible;
		invalidate();
	}

	void setBadgeCount(int count) {
		badgeCount = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!badgeVisible) {
			return;
		}
		// A fifth of the shorter side but at least 4 px: a 48x40 view gives radius 8, centred at
		// (40, 8).
		float radius = Math.max(4f, Math.min(getWidth(), getHeight()) * 0.2f);
		float cx = getWidth() - radius;
		float cy = radius;
		canvas.drawCircle(cx, cy, radius, badgePaint);

		if (badgeCount > 0) {
			String text = badgeCount > 99 ? "99+" : String.valueOf(badgeCount);
			// Three-character text such as 99+ gets a smaller size to fit the circle.
			textPaint.setTextSize(radius * (text.length() > 2 ? 0.9f : 1.3f));
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			// Offsetting by half of ascent plus descent centres the glyphs vertically on cy.
			canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
		}
	}
}
