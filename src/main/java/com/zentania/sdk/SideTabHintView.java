package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;

import java.util.ArrayList;

/**
 * A rounded label beside the bubble with dark text on a light fill. The width set is the side
 * tab's width: the label starts that far from the screen edge, is at least that wide, grows to fit
 * its text up to half the screen and wraps beyond that.
 */
class SideTabHintView extends SsaView {
	private static final int FILL_COLOR = 0xF2FFFFFF;
	private static final int TEXT_COLOR = 0xFF333333;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final ArrayList<String> lines = new ArrayList<String>();
	private final int padding;
	private final float radius;
	private String text = "";
	private int labelWidth;

	SideTabHintView(Context context, Handler handler) {
		super(context, handler);
		padding = (int) AppUtils.convertDpToPx(6, context);
		radius = AppUtils.convertDpToPx(6, context);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextSize(AppUtils.convertDpToPx(13, context));
		fillPaint.setColor(FILL_COLOR);
		layoutText();
	}

	void setText(String value) {
		text = value != null ? value : "";
		layoutText();
		redraw();
	}

	@Override
	void setItemWidth(int width) {
		super.setItemWidth(width);
		layoutText();
	}

	@Override
	int getItemWidth() {
		return labelWidth;
	}

	@Override
	int getItemHeight() {
		return Math.max(1, lines.size()) * lineHeight() + 2 * padding;
	}

	/**
	 * Places the label beside a bubble whose edge anchor is x and whose centre is y.
	 */
	@Override
	void moveTo(int x, int y) {
		int screenWidth = getScreenWidth();
		int left = screenWidth > 0 && x >= screenWidth / 2
				? screenWidth - super.getItemWidth() - labelWidth
				: x + super.getItemWidth();
		super.moveTo(Math.max(0, left), y - getItemHeight() / 2);
	}

	void fadeTo(int alpha, int durationMs, AnimationCallback callback) {
		fade(getItemAlpha(), alpha, durationMs, 0, callback);
	}

	void fadeTo(int fromAlpha, int toAlpha, int durationMs, int delayMs, AnimationCallback callback) {
		fade(fromAlpha, toAlpha, durationMs, delayMs, callback);
	}

	private int lineHeight() {
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		return Math.max(1, metrics.descent - metrics.ascent);
	}

	/**
	 * Picks the label width and breaks the text into lines at spaces (or anywhere in a long word).
	 */
	private void layoutText() {
		int minWidth = Math.max(1, super.getItemWidth());
		int screenWidth = getScreenWidth() > 0 ? getScreenWidth() : (int) AppUtils.convertDpToPx(400, context);
		int maxWidth = Math.max(minWidth, screenWidth / 2);
		labelWidth = Math.max(minWidth, Math.min(maxWidth, (int) Math.ceil(textPaint.measureText(text)) + 2 * padding));
		float room = Math.max(1, labelWidth - 2 * padding);
		lines.clear();
		int start = 0;

		while (start < text.length()) {
			int end = start + textPaint.breakText(text, start, text.length(), true, room, null);

			if (end <= start) {
				end = start + 1;
			}
			else if (end < text.length() && text.charAt(end) != ' ') {
				int space = text.lastIndexOf(' ', end - 1);

				if (space > start) {
					end = space;
				}
			}
			lines.add(text.substring(start, end).trim());

			while (end < text.length() && text.charAt(end) == ' ') {
				end++;
			}
			start = end;
		}
	}

	@Override
	void draw(Canvas canvas) {
		int alpha = getItemAlpha();

		if (alpha <= 0) {
			return;
		}
		int x = getItemX();
		int y = getItemY();
		rect.set(x, y, x + labelWidth, y + getItemHeight());
		fillPaint.setAlpha(Color.alpha(FILL_COLOR) * alpha / 255);
		canvas.drawRoundRect(rect, radius, radius, fillPaint);
		textPaint.setAlpha(alpha);
		int lineHeight = lineHeight();
		float baseline = y + padding - textPaint.getFontMetricsInt().ascent;

		for (String line : lines) {
			canvas.drawText(line, x + padding, baseline, textPaint);
			baseline += lineHeight;
		}
	}
}
