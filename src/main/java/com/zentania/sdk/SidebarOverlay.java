package com.zentania.sdk;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The menu window over the sidebar: one row per open mini app (icon, title, and a remove X when the
 * app may be dismissed), plus the default mini app as a last row. It fades in and out.
 */
class SidebarOverlay extends FrameLayout {
	private static final int FADE_MS = 200;
	private static final int FRAME_MS = 16;
	private static final int TITLE_COLOR = 0xFF222222;
	private static final int ICON_COLOR = 0xFF515151;

	/**
	 * Told about taps in the overlay.
	 */
	interface Listener {
		void onBackClick();

		void onMiniAppSelected(long appId);

		void onMiniAppRemoved(long appId);
	}

	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ScrollView scroll;
	private final LinearLayout list;
	private final ArrayList<MiniAppSession> miniApps = new ArrayList<MiniAppSession>();
	private MiniAppSession defaultMiniApp;
	private long pendingRemoveId;
	private int topOffset;
	private Runnable fadeStep;

	SidebarOverlay(Listener listener, Context context) {
		super(context);
		this.listener = listener;
		setBackgroundColor(0xFFF2F2F2);
		scroll = new ScrollView(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Lists these apps; the default app is cleared until setDefaultMiniApp sets it again.
	 */
	void setMiniApps(ArrayList<MiniAppSession> apps) {
		miniApps.clear();

		if (apps != null) {
			miniApps.addAll(apps);
		}
		defaultMiniApp = null;
		refresh();
	}

	/**
	 * Adds this app (may be null) as a last row that can only be selected.
	 */
	void setDefaultMiniApp(MiniAppSession app) {
		defaultMiniApp = app;
		refresh();
	}

	/**
	 * Greys out the row of this app (0 for none).
	 */
	void setPendingRemoveId(long appId) {
		pendingRemoveId = appId;
		refresh();
	}

	/**
	 * The height kept clear at the top (for the header) when the overlay is anchored to the bottom.
	 */
	void setTopOffset(int offset) {
		topOffset = offset;
	}

	/**
	 * Rebuilds the rows.
	 */
	void refresh() {
		list.removeAllViews();

		for (MiniAppSession app : miniApps) {
			if (app != null) {
				list.addView(createRow(app, true));
			}
		}

		if (defaultMiniApp != null && !isListed(defaultMiniApp.id)) {
			list.addView(createRow(defaultMiniApp, false));
		}
	}

	private boolean isListed(long appId) {
		for (MiniAppSession app : miniApps) {
			if (app != null && app.id == appId) {
				return true;
			}
		}
		return false;
	}

	private View createRow(MiniAppSession app, boolean removable) {
		Context context = getContext();
		final long appId = app.id;
		int pad = dp(8);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		row.setMinimumHeight(dp(56));

		ImageView icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		if (app.iconBitmap != null) {
			icon.setImageBitmap(app.iconBitmap);
		}
		row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));

		TextView title = new TextView(context);
		title.setText(app.info != null && app.info.contentTitle != null ? app.info.contentTitle : "");
		title.setTextColor(TITLE_COLOR);
		title.setTextSize(16);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setPadding(pad, 0, pad, 0);
		row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		if (removable && app.info != null && app.info.enabled) {
			int size = dp(36);
			int inset = dp(10);
			SimpleButtonBase remove = SimpleButtonBase.create(context);
			remove.setPadding(inset, inset, inset, inset);
			remove.setDefaultForeground(new PictureDrawable(IconFactory.createCloseIcon(size - 2 * inset, size - 2 * inset, ICON_COLOR, dp(2))));
			remove.setPressedBackgroundColor(0x33000000);
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onMiniAppRemoved(appId);
					}
				}
			});
			row.addView(remove, new LinearLayout.LayoutParams(size, size));
		}

		row.setClickable(true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMiniAppSelected(appId);
				}
			}
		});

		if (pendingRemoveId != 0L && appId == pendingRemoveId) {
			row.setAlpha(0.4f);
		}
		return row;
	}

	/**
	 * Fades in to the alpha given. The rows sit at the overlay's vertical gravity; anchored to the
	 * bottom they keep the top offset clear.
	 */
	void show(float alpha, int gravity) {
		boolean bottom = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scroll.getLayoutParams();
		params.gravity = bottom ? Gravity.BOTTOM : Gravity.TOP;
		scroll.setLayoutParams(params);
		setPadding(0, bottom ? topOffset : 0, 0, 0);
		setVisibility(View.VISIBLE);
		fade(0f, alpha, null);
	}

	/**
	 * Fades out, then runs after (on the main looper).
	 */
	void hideAnimated(Runnable after) {
		fade(getAlpha(), 0f, after);
	}

	private void fade(final float from, final float to, final Runnable after) {
		if (fadeStep != null) {
			handler.removeCallbacks(fadeStep);
		}
		final long start = SystemClock.uptimeMillis();
		setAlpha(from);
		fadeStep = new Runnable() {
			@Override
			public void run() {
				if (fadeStep != this) {
					return;
				}
				float f = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) FADE_MS);
				setAlpha(from + (to - from) * f);

				if (f < 1f) {
					handler.postDelayed(this, FRAME_MS);
				}
				else {
					fadeStep = null;

					if (after != null) {
						after.run();
					}
				}
			}
		};
		handler.postDelayed(fadeStep, FRAME_MS);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && listener != null) {
				listener.onBackClick();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private int dp(float value) {
		return (int) AppUtils.convertDpToPx(value, getContext());
	}
}
