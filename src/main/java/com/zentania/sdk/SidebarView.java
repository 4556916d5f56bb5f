package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

/**
 * A snapshot of the sidebar window drawn at the item's x, which slides it in and out while the real
 * window is off-screen.
 */
class SidebarView extends SsaView {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap snapshot;
	private boolean ownsSnapshot;

	SidebarView(Context context, Handler handler) {
		super(context, handler);
	}

	/**
	 * @param owned true when the view may recycle the bitmap once it is cleared or replaced.
	 */
	void setSnapshot(Bitmap bitmap, boolean owned) {
		if (bitmap != snapshot) {
			clearSnapshot();
		}
		snapshot = bitmap;
		ownsSnapshot = owned;

		if (bitmap != null) {
			setItemWidth(bitmap.getWidth());
			setItemHeight(bitmap.getHeight());
		}
		redraw();
	}

	void clearSnapshot() {
		if (snapshot != null && ownsSnapshot && !snapshot.isRecycled()) {
			snapshot.recycle();
		}
		snapshot = null;
		redraw();
	}

	void slideTo(int x, int durationMs) {
		slideTo(x, durationMs, null);
	}

	/**
	 * Slides the x to the target; onSlideStarted is called at once.
	 */
	void slideTo(int x, int durationMs, AnimationCallback callback) {
		slideX(x, durationMs, callback);
	}

	@Override
	void draw(Canvas canvas) {
		if (snapshot != null && !snapshot.isRecycled()) {
			paint.setAlpha(getItemAlpha());
			canvas.drawBitmap(snapshot, getItemX(), getItemY(), paint);
		}
	}
}
