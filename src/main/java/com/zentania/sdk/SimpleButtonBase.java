package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A clickable view that draws a background (a colour while pressed) and a foreground inside its
 * padding, dimmed when disabled. It can take the place of a placeholder view from a layout.
 */
public class SimpleButtonBase extends View {
	private final Paint paint = new Paint();
	private Drawable defaultForeground;
	private Drawable pressedForeground;
	private Drawable defaultBackground;
	private int pressedBackgroundColor;
	private boolean hasPressedBackground;
	private int disabledAlpha = 128;
	private int viewAlpha = 255;
	private boolean pressedUntilReleased;
	private SimpleButtonBase delegate;
	private boolean delegating;

	public SimpleButtonBase(Context context) {
		super(context);
		setClickable(true);
	}

	/**
	 * Takes the place of layout in its parent: same index, id, layout params, padding and
	 * visibility.
	 */
	public SimpleButtonBase(View layout, Context context) {
		this(context);
		setId(layout.getId());
		setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom());
		setVisibility(layout.getVisibility());
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		ViewParent parent = layout.getParent();

		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(layout);
			group.removeViewAt(index);

			if (params != null) {
				group.addView(this, index, params);
			}
			else {
				group.addView(this, index);
			}
		}
		else if (params != null) {
			setLayoutParams(params);
		}
	}

	static SimpleButtonBase bind(View layout, Context context) {
		return new SimpleButtonBase(layout, context);
	}

	static SimpleButtonBase create(Context context) {
		return new SimpleButtonBase(context);
	}

	void setDefaultForeground(Bitmap bitmap) {
		setDefaultForeground(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
	}

	void setDefaultForeground(Drawable drawable) {
		defaultForeground = drawable;
		invalidate();
	}

	/**
	 * @param base64Png a PNG in base64, decoded at the size inside the padding (when known).
	 */
	void setDefaultForeground(String base64Png) {
		int width = sizeOf(getWidth(), getLayoutParams() != null ? getLayoutParams().width : 0) - getPaddingLeft() - getPaddingRight();
		int height = sizeOf(getHeight(), getLayoutParams() != null ? getLayoutParams().height : 0) - getPaddingTop() - getPaddingBottom();
		setDefaultForeground(AppUtils.decodeIcon(base64Png, width, height));
	}

	private static int sizeOf(int measured, int layoutSize) {
		return measured > 0 ? measured : Math.max(0, layoutSize);
	}

	Drawable getDefaultForeground() {
		return defaultForeground;
	}

	void setPressedForeground(Drawable drawable) {
		pressedForeground = drawable;
		invalidate();
	}

	void setDefaultBackgroundDrawable(Drawable drawable) {
		defaultBackground = drawable;
		invalidate();
	}

	void setPressedBackgroundColor(int color) {
		pressedBackgroundColor = color;
		hasPressedBackground = true;
		invalidate();
	}

	/**
	 * Alpha (0-255) of the content while disabled.
	 */
	void setDisabledAlpha(int alpha) {
		disabledAlpha = Math.max(0, Math.min(255, alpha));
		invalidate();
	}

	/**
	 * When true the button stays pressed while the finger is down, even outside it.
	 */
	void setShouldBePressedUntilReleased(boolean value) {
		pressedUntilReleased = value;
	}

	/**
	 * Mirrors this button's pressed state to the other button; a click on this button without its
	 * own click listener is handed to the other.
	 */
	void delegateEventsTo(SimpleButtonBase other) {
		delegate = other;
	}

	/**
	 * Alpha (0-255) of the whole content.
	 */
	void setViewAlpha(int alpha) {
		viewAlpha = Math.max(0, Math.min(255, alpha));
		invalidate();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		invalidate();

		if (delegate != null && !delegating) {
			delegating = true;

			try {
				delegate.setPressed(pressed);
			}
			finally {
				delegating = false;
			}
		}
	}

	@Override
	public boolean performClick() {
		if (!hasOnClickListeners() && delegate != null && !delegating) {
			delegating = true;

			try {
				return delegate.performClick();
			}
			finally {
				delegating = false;
			}
		}
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();

		if (pressedUntilReleased && isEnabled() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			setPressed(true);
		}
		return handled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int alpha = isEnabled() ? viewAlpha : viewAlpha * disabledAlpha / 255;

		if (alpha <= 0) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		int save = alpha < 255 ? canvas.saveLayerAlpha(0, 0, width, height, alpha) : canvas.save();
		boolean pressed = isPressed();

		if (pressed && hasPressedBackground) {
			paint.setColor(pressedBackgroundColor);
			canvas.drawRect(0, 0, width, height, paint);
		}
		else if (defaultBackground != null) {
			defaultBackground.setBounds(0, 0, width, height);
			defaultBackground.draw(canvas);
		}
		Drawable foreground = pressed && pressedForeground != null ? pressedForeground : defaultForeground;

		if (foreground != null) {
			foreground.setBounds(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
			foreground.draw(canvas);
		}
		canvas.restoreToCount(save);
	}
}
