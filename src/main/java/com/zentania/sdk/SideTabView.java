package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

/**
 * The dim layer over the screen beside the open sidebar: a black rect of the screen's size at the
 * item's alpha (the sidebar is drawn over it).
 */
class SideTabView extends SsaView {
	private final Paint paint = new Paint();

	SideTabView(Context context, Handler handler) {
		super(context, handler);
	}

	void fadeTo(int alpha, int durationMs) {
		fade(getItemAlpha(), alpha, durationMs, 0, null);
	}

	@Override
	void draw(Canvas canvas) {
		int width = getScreenWidth() > 0 ? getScreenWidth() : canvas.getWidth();
		int height = getScreenHeight() > 0 ? getScreenHeight() : canvas.getHeight();
		paint.setColor(Color.argb(getItemAlpha(), 0, 0, 0));
		canvas.drawRect(0, 0, width, height, paint);
	}
}
