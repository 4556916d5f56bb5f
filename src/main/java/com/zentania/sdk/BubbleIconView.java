package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

/**
 * The side tab bubble: a circle in the mini app's colour with its icon. The item x is the edge
 * anchor (0 = left edge, screen width = right edge, the wanted centre while dragging) and the item
 * y the bubble's vertical centre; the bubble is drawn with its centre x clamped so it stays on
 * screen. While a slide runs the item x already reads as the slide's destination; only the drawn
 * x moves.
 */
class BubbleIconView extends SsaView {
	private static final int DEFAULT_COLOR = 0xFF515151;
	private static final int SLIDE_MS = 200;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect iconRect = new Rect();
	private int size = 1;
	private int bubbleColor = DEFAULT_COLOR;
	private Bitmap icon;
	private boolean overlayShown;
	private boolean overlayDarken;
	private int overlayAlpha = 128;
	private boolean dragging;
	/** The anchor the bubble is drawn at; differs from the item x only while sliding. */
	private int drawnX;

	BubbleIconView(Context context, Handler handler) {
		super(context, handler);
	}

	void setSize(int px) {
		size = Math.max(1, px);
		setItemWidth(size);
		setItemHeight(size);
	}

	/**
	 * @param color ARGB; 0 (no colour given) keeps the default grey.
	 */
	void setBubbleColor(int color) {
		bubbleColor = color != 0 ? color : DEFAULT_COLOR;
		redraw();
	}

	void setIcon(Bitmap bitmap) {
		icon = bitmap;
		redraw();
	}

	/**
	 * @param png    the icon as PNG bytes; null or undecodable clears the icon.
	 * @param scaled true to scale the decoded bitmap once to the icon's drawn size.
	 */
	void setIcon(byte[] png, boolean scaled) {
		Bitmap bitmap = null;

		if (png != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);

				if (bitmap != null && scaled) {
					int side = iconSide();
					bitmap = Bitmap.createScaledBitmap(bitmap, side, side, true);
				}
			}
			catch (RuntimeException e) {
				bitmap = null;
			}
		}
		setIcon(bitmap);
	}

	void showOverlay(boolean show) {
		showOverlay(show, overlayDarken);
	}

	/**
	 * @param darken true for a dark overlay, false for a light one.
	 */
	void showOverlay(boolean show, boolean darken) {
		overlayShown = show;
		overlayDarken = darken;
		redraw();
	}

	void setOverlayAlpha(int alpha) {
		overlayAlpha = Math.max(0, Math.min(255, alpha));
		redraw();
	}

	/**
	 * Width of the touch window around the bubble (the bubble plus a quarter of it each side).
	 */
	int getBubbleWidth() {
		return size + size / 2;
	}

	int getBubbleHeight() {
		return size + size / 2;
	}

	int getPositionX() {
		return getItemX();
	}

	int getPositionY() {
		return getItemY();
	}

	/**
	 * The drawn centre x for the current position (its destination while sliding), in screen
	 * pixels. The argument does not change the result.
	 */
	int getCenterX(int unused) {
		return centerFor(getItemX());
	}

	private int centerFor(int anchor) {
		int width = getScreenWidth();
		int half = size / 2;

		if (width <= 0) {
			return anchor;
		}
		return Math.max(half, Math.min(width - half, anchor));
	}

	/**
	 * Moves the anchor (x) and the centre (y, kept on screen); stops a running slide.
	 */
	@Override
	void moveTo(int x, int y) {
		stopSlide();
		drawnX = x;
		int height = getScreenHeight();

		if (height > 0) {
			y = Math.max(size / 2, Math.min(height - size / 2, y));
		}
		super.moveTo(x, y);
	}

	@Override
	void setItemX(int x) {
		stopSlide();
		drawnX = x;
		super.setItemX(x);
	}

	void fadeIn(int durationMs, AnimationCallback callback) {
		fadeIn(durationMs, false, callback);
	}

	/**
	 * Fades to 255, from 0 when fromZero, else from the current alpha.
	 */
	void fadeIn(int durationMs, boolean fromZero, AnimationCallback callback) {
		fade(fromZero ? 0 : getItemAlpha(), 255, durationMs, 0, callback);
	}

	void fadeOut(int durationMs, AnimationCallback callback) {
		fade(getItemAlpha(), 0, durationMs, 0, callback);
	}

	/**
	 * Keeps the bubble in this window for delayMs, then posts the callback, which hands it to the
	 * touch window; a press or another fade cancels it.
	 */
	void scheduleHide(int delayMs, AnimationCallback callback) {
		fade(getItemAlpha(), getItemAlpha(), 0, delayMs, callback);
	}

	/**
	 * A press shows the bubble fully and calls onPressStarted; its end calls onPressEnded.
	 */
	void setDragging(boolean value) {
		if (value == dragging) {
			return;
		}
		dragging = value;

		if (value) {
			stopFade();
			setItemAlpha(255);
		}

		if (listener != null) {
			if (value) {
				listener.onPressStarted(this);
			}
			else {
				listener.onPressEnded(this);
			}
		}
	}

	/**
	 * Slides to the edge the horizontal velocity points at (the nearer edge when it is 0).
	 */
	void fling(float velocityX, float velocityY) {
		int target;

		if (velocityX < 0) {
			target = 0;
		}
		else if (velocityX > 0) {
			target = Math.max(0, getScreenWidth());
		}
		else {
			target = nearerEdge();
		}
		slideAnchorTo(target);
	}

	/**
	 * Slides to the nearer edge unless the anchor is at an edge already.
	 *
	 * @return true when a slide started (the position already reads as its destination).
	 */
	boolean settle() {
		int x = getItemX();

		if (getScreenWidth() <= 0 || x == 0 || x == getScreenWidth()) {
			return false;
		}
		slideAnchorTo(nearerEdge());
		return true;
	}

	private int nearerEdge() {
		return centerFor(getItemX()) < getScreenWidth() / 2 ? 0 : getScreenWidth();
	}

	private void slideAnchorTo(int target) {
		stopSlide();
		int from = drawnX;
		super.setItemX(target);
		slideX(target, SLIDE_MS, new AnimationCallback(null) {
			@Override
			void onFinished() {
				// The gesture that started the slide ends with it.
				if (!dragging && listener != null) {
					listener.onPressEnded(BubbleIconView.this);
				}
			}
		});
	}

	@Override
	int getSlideX() {
		return drawnX;
	}

	@Override
	void applySlideX(int x) {
		drawnX = x;
		redraw();
	}

	/**
	 * Stops fades and slides; a slide ends at its destination.
	 */
	@Override
	void stopAnimation() {
		super.stopAnimation();
		drawnX = getItemX();
		redraw();
	}

	@Override
	void draw(Canvas canvas) {
		canvas.save();
		canvas.translate(centerFor(drawnX), getItemY());
		drawOn(canvas);
		canvas.restore();
	}

	/**
	 * Draws the bubble centred on the canvas origin at the item alpha.
	 */
	void drawOn(Canvas canvas) {
		int alpha = getItemAlpha();

		if (alpha <= 0) {
			return;
		}
		float radius = size / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bubbleColor);
		paint.setAlpha(Color.alpha(bubbleColor) * alpha / 255);
		canvas.drawCircle(0, 0, radius, paint);

		if (icon != null && !icon.isRecycled()) {
			int half = iconSide() / 2;
			iconRect.set(-half, -half, half, half);
			paint.setAlpha(alpha);
			canvas.drawBitmap(icon, null, iconRect, paint);
		}

		if (overlayShown) {
			paint.setColor(overlayDarken ? Color.BLACK : Color.WHITE);
			paint.setAlpha(overlayAlpha * alpha / 255);
			canvas.drawCircle(0, 0, radius, paint);
			paint.setColor(Color.RED);
			paint.setAlpha(alpha);
			canvas.drawCircle(radius * 0.7f, -radius * 0.7f, Math.max(2f, size / 6f), paint);
		}
	}

	private int iconSide() {
		return Math.max(1, size * 2 / 3);
	}
}
