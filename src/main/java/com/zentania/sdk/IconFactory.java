package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

/**
 * Draws the sidebar's control icons as Pictures: an X for close, a left chevron for back and hide,
 * three bars for the menu, a lens for search and filled rounded rects for the plain shapes.
 */
public class IconFactory {

	/** A filled rounded rect: the menu button's background. */
	public static Picture createBackgroundIcon(int width, int height, int color, Context context) {
		return roundRect(width, height, color, AppUtils.convertDpToPx(4f, context));
	}

	/** Three horizontal bars. */
	public static Picture createMenuIcon(int width, int height, int color, Context context) {
		Picture picture = new Picture();
		width = Math.max(1, width);
		height = Math.max(1, height);
		Canvas canvas = picture.beginRecording(width, height);
		float bar = Math.max(1f, height / 9f);
		float left = width * 0.2f;
		float right = width * 0.8f;
		Paint paint = fill(color);

		for (int i = 1; i <= 3; i++) {
			float centre = height * i / 4f;
			canvas.drawRect(left, centre - bar / 2f, right, centre + bar / 2f, paint);
		}
		picture.endRecording();
		return picture;
	}

	/** A light grey pill: the hide-sidebar tab's background. */
	public static Picture createShowIcon(int width, int height, Context context) {
		return roundRect(width, height, 0xFFDEDEDE, Math.min(Math.max(1, width), Math.max(1, height)) / 2f);
	}

	/** A filled rounded rect in the colour given. */
	public static Picture createColorIcon(int width, int height, int color, Context context) {
		return roundRect(width, height, color, AppUtils.convertDpToPx(3f, context));
	}

	/** An X. */
	public static Picture createCloseIcon(int width, int height, int color, float strokeWidth) {
		Picture picture = new Picture();
		width = Math.max(1, width);
		height = Math.max(1, height);
		Canvas canvas = picture.beginRecording(width, height);
		Paint paint = stroke(color, strokeWidth);
		float inset = strokeWidth / 2f;
		canvas.drawLine(inset, inset, width - inset, height - inset, paint);
		canvas.drawLine(width - inset, inset, inset, height - inset, paint);
		picture.endRecording();
		return picture;
	}

	/** A chevron pointing left. */
	public static Picture createBackIcon(int width, int height, int color, Context context) {
		return chevron(width, height, color, AppUtils.convertDpToPx(2.5f, context));
	}

	/** A dark chevron pointing left: hide the sidebar. */
	public static Picture createHideIcon(int width, int height, Context context) {
		return chevron(width, height, 0xFF515151, AppUtils.convertDpToPx(2.5f, context));
	}

	/** A lens: a ring of the given radius in the top left and a handle to the bottom right. */
	public static Picture createSearchIcon(int width, int height, int color, float strokeWidth, float radius) {
		Picture picture = new Picture();
		width = Math.max(1, width);
		height = Math.max(1, height);
		Canvas canvas = picture.beginRecording(width, height);
		Paint paint = stroke(color, strokeWidth);
		float centre = strokeWidth / 2f + radius;
		float edge = (float) (radius / Math.sqrt(2));
		canvas.drawCircle(centre, centre, radius, paint);
		canvas.drawLine(centre + edge, centre + edge, width - strokeWidth / 2f, height - strokeWidth / 2f, paint);
		picture.endRecording();
		return picture;
	}

	private static Picture roundRect(int width, int height, int color, float radius) {
		Picture picture = new Picture();
		width = Math.max(1, width);
		height = Math.max(1, height);
		Canvas canvas = picture.beginRecording(width, height);
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, fill(color));
		picture.endRecording();
		return picture;
	}

	private static Picture chevron(int width, int height, int color, float strokeWidth) {
		Picture picture = new Picture();
		width = Math.max(1, width);
		height = Math.max(1, height);
		Canvas canvas = picture.beginRecording(width, height);
		Path path = new Path();
		float half = Math.min(width, height) * 0.3f;
		float cx = width / 2f;
		float cy = height / 2f;
		path.moveTo(cx + half / 2f, cy - half);
		path.lineTo(cx - half / 2f, cy);
		path.lineTo(cx + half / 2f, cy + half);
		canvas.drawPath(path, stroke(color, strokeWidth));
		picture.endRecording();
		return picture;
	}

	private static Paint fill(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	private static Paint stroke(int color, float strokeWidth) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1f, strokeWidth));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		return paint;
	}
}
