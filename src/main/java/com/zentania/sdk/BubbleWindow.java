package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/**
 * The full-screen window view that draws the SsaView items (side tab, sidebar snapshot, bubble,
 * hint) in the order they were added, and tells its listener when it starts or stops having
 * visible items.
 */
class BubbleWindow extends View {

	/**
	 * Told when hasVisibleItems() changes.
	 */
	interface Listener {
		void onVisibilityChanged(boolean visible);
	}

	private final Object lock = new Object();
	private final ArrayList<SsaView> items = new ArrayList<SsaView>();
	private Listener listener;
	private boolean hadVisibleItems;
	private int screenWidth;
	private int screenHeight;

	BubbleWindow(Context context, Listener listener) {
		super(context);
		this.listener = listener;
	}

	void addMenuItem(SsaView item) {
		synchronized (lock) {
			items.add(item);
		}
		item.window = this;
		onItemVisibilityChanged();
		redraw();
	}

	/**
	 * The lock drawing holds while it reads the items; the same object either way.
	 */
	Object getLock(boolean forDrawing) {
		return lock;
	}

	boolean hasVisibleItems() {
		synchronized (lock) {
			for (SsaView item : items) {
				if (item.getItemVisibility() == View.VISIBLE) {
					return true;
				}
			}
		}
		return false;
	}

	void onItemVisibilityChanged() {
		boolean visible = hasVisibleItems();

		if (visible != hadVisibleItems) {
			hadVisibleItems = visible;

			if (listener != null) {
				listener.onVisibilityChanged(visible);
			}
		}
	}

	void redraw() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		}
		else {
			postInvalidate();
		}
	}

	/**
	 * Stops the items' animations and lets go of them and of the listener.
	 */
	void release() {
		synchronized (lock) {
			for (SsaView item : items) {
				item.stopAnimation();
				item.window = null;
			}
			items.clear();
		}
		listener = null;
	}

	void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		redraw();
	}

	int getScreenWidth() {
		return screenWidth > 0 ? screenWidth : getWidth();
	}

	int getScreenHeight() {
		return screenHeight > 0 ? screenHeight : getHeight();
	}

	/**
	 * Redraws the items.
	 *
	 * @return true when the window can show them now: it is attached and no longer 1x1 (or
	 *         unmeasured).
	 */
	boolean updateItems() {
		boolean ready = getWindowToken() != null && (getWidth() > 1 || getHeight() > 1);
		redraw();
		return ready;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (lock) {
			for (SsaView item : items) {
				if (item.getItemVisibility() == View.VISIBLE) {
					item.draw(canvas);
				}
			}
		}
	}
}
