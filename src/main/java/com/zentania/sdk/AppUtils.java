/*
 * Static helpers for the SDK. They cover logging wrappers over android.util.Log, dp-to-pixel and
 * bitmap conversion, view reparenting and measuring, and window and rotation queries. They also
 * hold the item id rules and state kept in named preference files or sent as package-scoped
 * broadcasts. The item rules rest on one test: closable, pinned and back-navigable all reduce to
 * id < 0. SDK versions are compared part by part against this SDK's own dotted version; for other
 * packages the version is read from their manifest meta-data. The class keeps no state beyond the
 * broadcast action constant.
 */
package com.zentania.sdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

/**
 * Helpers shared by the SDK: logging, units, images, views, and the state the SDK apps share
 * through preferences and broadcasts.
 */
public class AppUtils {
	/**
	 * Action of the refresh broadcast that restore sends.
	 */
	static final String ACTION = "com.zentania.sdk.ZENTANIA_ACTION";

	public AppUtils() {
	}

	/* Logging */

	static void log(String tag, String message) {
		Log.i(tag, message);
	}

	/**
	 * Logs at info level even when a throwable is given.
	 */
	static void log(String tag, String message, Throwable throwable) {
		Log.i(tag, message, throwable);
	}

	static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	static void logError(String tag, Throwable throwable) {
		// String.valueOf yields "null" for a null throwable instead of throwing.
		Log.e(tag, String.valueOf(throwable), throwable);
	}

	static void logEvent(Context context, String event) {
		// Goes through the shared Analytics instance, so the event counts toward its current
		// session.
		Analytics.getInstance(context).logEvent(event);
	}

	/* Units and images */

	static float convertDpToPx(float dp, Context context) {
		// The result is an unrounded float; with density 2.0, 16 dp gives 32.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	static float convertDpToPx(int dp, Context context) {
		return convertDpToPx((float) dp, context);
	}

	static Bitmap decodeIcon(String base64Png, int width, int height) {
		// Malformed Base64 makes decode throw IllegalArgumentException; bytes that are not an
		// image give a null bitmap, which is returned as is.
		byte[] data = Base64.decode(base64Png, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// A non-positive width or height keeps the decoded size; otherwise the bitmap is scaled
		// with filtering, so 48 by 48 gives 48x48 whatever the source size.
		return bitmap == null || width <= 0 || height <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	static Bitmap convertPictureToBitmap(Picture picture) {
		// Each side is clamped to at least 1 because createBitmap rejects zero, so a picture with
		// no recorded size gives a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, picture.getWidth()), Math.max(1, picture.getHeight()), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(picture);
		return bitmap;
	}

	static byte[] toByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static Bitmap captureView(FrameLayout view, int width, int height) {
		// Returns null before createBitmap, which would throw on a zero size, as for a view not
		// yet laid out.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/* Views */

	static void detach(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	static void moveAllChildrenToNewParent(FrameLayout from, FrameLayout to) {
		// Index 0 is taken each time because removal shifts the rest down; children keep their
		// order, and their params are read before removal.
		while (from.getChildCount() > 0) {
			View child = from.getChildAt(0);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			from.removeViewAt(0);
			to.addView(child, params);
		}
	}

	static int getBackgroundColor(View view) {
		Drawable background = view.getBackground();
		// Only a plain colour background is read; any other drawable, or none, gives 0.
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
	}

	static int getWidthWithoutPadding(SimpleButtonBase button) {
		ViewGroup.LayoutParams params = button.getLayoutParams();
		// A positive layout width wins; MATCH_PARENT and WRAP_CONTENT are negative and fall back
		// to the measured width. For example, 120 with padding 10 and 10 gives 100.
		int width = params != null && params.width > 0 ? params.width : button.getWidth();
		return width - button.getPaddingLeft() - button.getPaddingRight();
	}

	static int getHeightWithoutPadding(SimpleButtonBase button) {
		ViewGroup.LayoutParams params = button.getLayoutParams();
		int height = params != null && params.height > 0 ? params.height : button.getHeight();
		return height - button.getPaddingTop() - button.getPaddingBottom();
	}

	static void hideSoftKeyboard(Context context, View view) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null && view != null) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Runs the action once, on the handler, after the view's first layout.
	 */
	static void observeLayout(Context context, final FrameLayout view, final MessageHandlerBase handler, final Runnable action) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself before posting, because global layout fires
				// repeatedly; with a null handler the action is dropped.
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (handler != null) {
					handler.post(action);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	static int getOverlayType() {
		// TYPE_PHONE is used on every API level, hence the deprecation suppression.
		return WindowManager.LayoutParams.TYPE_PHONE;
	}

	/** True when the screen is turned a quarter from its natural orientation. */
	@SuppressWarnings("deprecation")
	static boolean getRotation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// True for 90 and 270 degrees, so on a device that is naturally portrait it means
		// landscape.
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}

	/* Items: built-in items (Search, Settings) have negative ids */

	static boolean isClosable(long id) {
		return id < 0;
	}

	static boolean isClosable(Long id) {
		// Unboxing a null id throws NullPointerException.
		return isClosable(id.longValue());
	}

	static boolean isPinned(long id) {
		return id < 0;
	}

	static boolean canNavigateBack(long id) {
		return isPinned(id);
	}

	/* State shared between the SDK apps; the sidebar's own preferences are cleared when it is disabled */

	static boolean isEnabled(Context context) {
		// A flag never written reads as enabled.
		return new PrefStore("zsdk", context).getBoolean("enabled", true);
	}

	static void setEnabled(Context context, boolean enabled) {
		PrefStore prefs = new PrefStore("zsdk", context);
		prefs.putBoolean("enabled", enabled);
		prefs.commit();
	}

	static void setRemoteService(Context context, boolean remote) {
		PrefStore prefs = new PrefStore("zsdk", context);
		prefs.putBoolean("remote", remote);
		prefs.commit();
	}

	/** The UI service is hosted by this app. */
	static String getUiServicePackage(Context context) {
		return context.getPackageName();
	}

	static void clearPreferences(Context context) {
		// Only "uprf" and "lcaprf" are cleared; the enabled and remote flags in "zsdk" and the
		// marks in "upkg" survive.
		for (String name : new String[] {"uprf", "lcaprf"}) {
			PrefStore prefs = new PrefStore(name, context);
			prefs.clear();
			prefs.commit();
		}
	}

	static boolean isTracked(Context context, String packageName) {
		// Any value counts; a package is tracked while its name is a key, until dismissPackage
		// removes it.
		return new PrefStore("lcaprf", context).getAll().containsKey(packageName);
	}

	static void markUpdated(Context context, String packageName, boolean updated) {
		PrefStore prefs = new PrefStore("upkg", context);
		prefs.putBoolean(packageName, updated);
		prefs.commit();
	}

	static void dismissPackage(Context context, String packageName) {
		PrefStore prefs = new PrefStore("lcaprf", context);
		prefs.remove(packageName);
		prefs.commit();
	}

	/** Whether messages to a package whose client died should wait for it: while it is installed. */
	static boolean shouldQueue(Context context, String packageName) {
		try {
			// A missing package throws NameNotFoundException; any exception here is read as not
			// installed.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Compares an SDK version with this SDK's: negative when older (or unknown), 0 when equal,
	 * positive when newer.
	 */
	static int rankOf(String version) {
		if (version == null) {
			return -1;
		}
		String[] theirs = version.split("\\.");
		// Missing parts count as 0. With ours "1.4.2", "1.4" gives 0 - 2 = -2, and "1.10" against
		// "1.4" compares 10 with 4 numerically. A non-numeric part on either side gives -1.
		String[] ours = ZentaniaSDKInfo.ZENTANIA_SDK_VERSION.split("\\.");
		for (int i = 0; i < Math.max(theirs.length, ours.length); i++) {
			try {
				int diff = (i < theirs.length ? Integer.parseInt(theirs[i]) : 0) - (i < ours.length ? Integer.parseInt(ours[i]) : 0);
				if (diff != 0) {
					// The raw difference of the first differing part is returned, not just its
					// sign.
					return diff;
				}
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return 0;
	}

	/** Ranks the SDK that a package carries, named in its meta-data "com.zentania.sdk.version". */
	static int rankOf(Context context, String packageName) {
		if (context.getPackageName().equals(packageName)) {
			// This app compares its own version with itself, giving 0 when every part is numeric,
			// without a package manager lookup.
			return rankOf(ZentaniaSDKInfo.ZENTANIA_SDK_VERSION);
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// Absent meta-data or an absent key gives null and so -1, the same as an uninstalled
			// package.
			return rankOf(info.metaData != null ? info.metaData.getString("com.zentania.sdk.version") : null);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	static int checkServicePackage(Context context, String packageName) {
		return rankOf(context, packageName);
	}

	static void handleBindFailure(Context context, String packageName, boolean report) {
		logError("<0>", "bind " + packageName);
		// The failure is always logged; report also passes it to ErrorReporter as a
		// RuntimeException.
		if (report) {
			ErrorReporter.report(context, new RuntimeException("bind " + packageName));
		}
	}

	/** Asks the package's agent to start again and send its mini apps (the refresh broadcast). */
	static void restore(Context context, String packageName) {
		// setPackage limits delivery to the named package's receivers; startSync sends it to this
		// app itself.
		context.sendBroadcast(new Intent(ACTION).putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb2").setPackage(packageName));
	}

	static void startSync(Context context) {
		restore(context, context.getPackageName());
	}

	/** Tells the agent to let the UI service go. */
	static void disable(Context context) {
		// Scoped to this app's own package.
		context.sendBroadcast(new Intent("com.zentania.sdk.aab2").setPackage(context.getPackageName()));
	}

	static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null and therefore false.
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	static void enterForeground(ZentaniaUIService service, int id) {
		// The notification shows the service's app icon and label; startForeground requires a
		// nonzero id.
		Notification notification = new Notification.Builder(service)
				.setSmallIcon(service.getApplicationInfo().icon)
				.setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()))
				.build();
		service.startForeground(id, notification);
	}
}
