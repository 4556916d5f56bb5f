package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * An item drawn inside the BubbleWindow (not an android View): position, size, alpha (0-255) and
 * visibility, with fade and slide animations stepped on a Handler. Every change redraws the
 * owning BubbleWindow.
 */
abstract class SsaView {
	static final int FRAME_MS = 16;

	/**
	 * Told about the item's changes.
	 */
	interface SsaListener {
		void onVisibilityChanged(SsaView view, boolean visible);

		void onSlideStarted(SsaView view, int dx, int dy);

		void onPressStarted(SsaView view);

		void onPressEnded(SsaView view);

		void onSlideStopped(SsaView view, int dx);

		void onAlphaChanged(SsaView view, int alpha);

		void onMoved(SsaView view, int dx, int dy);
	}

	final Context context;
	final Handler handler;
	/** Set by BubbleWindow.addMenuItem. */
	BubbleWindow window;
	SsaListener listener;

	private int itemX;
	private int itemY;
	private int itemWidth;
	private int itemHeight;
	private int itemAlpha = 255;
	private int itemVisibility = View.INVISIBLE;
	private Step fade;
	private Step slide;

	SsaView(Context context, Handler handler) {
		this.context = context;
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	/**
	 * Draws the item on the BubbleWindow's canvas (window coordinates).
	 */
	abstract void draw(Canvas canvas);

	void setSsaListener(SsaListener listener) {
		this.listener = listener;
	}

	int getItemX() {
		return itemX;
	}

	void setItemX(int x) {
		itemX = x;
		redraw();
	}

	int getItemY() {
		return itemY;
	}

	void setItemY(int y) {
		itemY = y;
		redraw();
	}

	int getItemWidth() {
		return itemWidth;
	}

	void setItemWidth(int width) {
		itemWidth = width;
		redraw();
	}

	int getItemHeight() {
		return itemHeight;
	}

	void setItemHeight(int height) {
		itemHeight = height;
		redraw();
	}

	int getItemAlpha() {
		return itemAlpha;
	}

	void setItemAlpha(int alpha) {
		alpha = Math.max(0, Math.min(255, alpha));

		if (alpha != itemAlpha) {
			itemAlpha = alpha;

			if (listener != null) {
				listener.onAlphaChanged(this, alpha);
			}
		}
		redraw();
	}

	int getItemVisibility() {
		return itemVisibility;
	}

	/**
	 * View.VISIBLE or View.INVISIBLE. A change tells the window, then the listener.
	 */
	void setItemVisibility(int visibility) {
		if (visibility != itemVisibility) {
			itemVisibility = visibility;

			if (window != null) {
				window.onItemVisibilityChanged();
			}

			if (listener != null) {
				listener.onVisibilityChanged(this, visibility == View.VISIBLE);
			}
		}
		redraw();
	}

	void moveTo(int x, int y) {
		int dx = x - itemX;
		int dy = y - itemY;
		itemX = x;
		itemY = y;

		if (listener != null) {
			listener.onMoved(this, dx, dy);
		}
		redraw();
	}

	int getScreenWidth() {
		return window != null ? window.getScreenWidth() : 0;
	}

	int getScreenHeight() {
		return window != null ? window.getScreenHeight() : 0;
	}

	void redraw() {
		if (window != null) {
			window.redraw();
		}
	}

	boolean isAnimating() {
		return fade != null || slide != null;
	}

	void stopAnimation() {
		stopFade();
		stopSlide();
	}

	void stopFade() {
		if (fade != null) {
			handler.removeCallbacks(fade);
			fade = null;
		}
	}

	void stopSlide() {
		if (slide != null) {
			handler.removeCallbacks(slide);
			slide = null;
		}
	}

	boolean isSliding() {
		return slide != null;
	}

	/**
	 * Fades the alpha from one value to another over durationMs, starting after delayMs, then
	 * posts the callback (may be null). Replaces a running fade, whose callback is dropped.
	 */
	void fade(int fromAlpha, int toAlpha, int durationMs, int delayMs, AnimationCallback callback) {
		stopFade();

		if (delayMs <= 0) {
			setItemAlpha(fromAlpha);
		}
		fade = new Step(true, fromAlpha, toAlpha, durationMs, delayMs, callback);
	}

	/**
	 * Slides the x (as getSlideX reads it) to the target over durationMs, then posts the callback
	 * (may be null). Calls onSlideStarted at once and onSlideStopped at the end.
	 */
	void slideX(int targetX, int durationMs, AnimationCallback callback) {
		stopSlide();
		int from = getSlideX();
		slide = new Step(false, from, targetX, durationMs, 0, callback);

		if (listener != null) {
			listener.onSlideStarted(this, targetX - from, 0);
		}
	}

	/**
	 * The x a slide starts from; the bubble slides its drawn x rather than its position.
	 */
	int getSlideX() {
		return itemX;
	}

	/**
	 * Applies one slide step.
	 */
	void applySlideX(int x) {
		setItemX(x);
	}

	/**
	 * One running fade or slide, stepped every FRAME_MS on the handler by the clock.
	 */
	private final class Step implements Runnable {
		private final boolean isFade;
		private final int from;
		private final int to;
		private final int duration;
		private final long start;
		private final AnimationCallback callback;

		Step(boolean isFade, int from, int to, int duration, int delay, AnimationCallback callback) {
			this.isFade = isFade;
			this.from = from;
			this.to = to;
			this.duration = duration;
			this.callback = callback;
			delay = Math.max(0, delay);
			start = SystemClock.uptimeMillis() + delay;
			handler.postDelayed(this, delay > 0 ? delay : FRAME_MS);
		}

		@Override
		public void run() {
			if ((isFade ? fade : slide) != this) {
				return;
			}
			long elapsed = SystemClock.uptimeMillis() - start;
			float f = duration <= 0 || elapsed >= duration ? 1f : Math.max(0f, elapsed / (float) duration);
			int value = from + Math.round((to - from) * f);

			if (isFade) {
				setItemAlpha(value);
			}
			else {
				applySlideX(value);
			}

			if (f < 1f) {
				handler.postDelayed(this, FRAME_MS);
				return;
			}

			if (isFade) {
				fade = null;
			}
			else {
				slide = null;

				if (listener != null) {
					listener.onSlideStopped(SsaView.this, to - from);
				}
			}

			if (callback != null) {
				callback.post();
			}
		}
	}
}
