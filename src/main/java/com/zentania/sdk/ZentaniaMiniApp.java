package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Structure that represents a mini app
 */
public class ZentaniaMiniApp {
	/** whether debug messages should be logged */
	private static final boolean DEBUG = false;
	// // api data
	long appId; // Unique id of the mini app
	String className; // The mini app's class name
	/**
	 * The package name of the application that created this mini app
	 */
	String packageName;
	/**
	 * An intent used to start the activity that will handle this app
	 */
	Intent contentIntent; // Intent that contains first activity
	/**
	 * Flags given when the mini app was created
	 */
	int flags;

	/** A byte array representing the icon of this app */
	public byte[] icon = null;
	/**
	 * The item background color
	 */
	public int bubbleBackgroundColor = 0;
	/**
	 * A number to be displayed as a badge on the mini app.
	 */
	public int notificationBadgeNumber;

	/**
	 * The first line of text in the notification.
	 */
	public CharSequence contentTitle;
	/**
	 * The second line of text in the notification.
	 */
	public CharSequence contentText;
	/**
	 * The text that will be shown when a notification is sent
	 * by this app
	 */
	public CharSequence notificationText;
	/**
	 * The time that the event occurred.
	 */
	public Date when;

	int notificationId;
	int notificationDefaults;
	int notificationFlags;
	Uri sound;
	long[] vibratePattern;
	int ledColor;
	
	boolean pinned = false;
	boolean enabled = true;
	
	/** extra data associated with the activity */
	@Deprecated
	Bundle extras;
	
	/** The type of the app */
	int type;
	
	DefaultFilter extension;
	
	ZentaniaMiniApp() {
	}

	ZentaniaMiniApp(Context context, Intent intent, int flags) {
		initFromIntent(context, intent, flags);
	}

	ZentaniaMiniApp(Context context, Class<?> cls, int flags) {
		initFromIntent(context, new Intent(context, cls), flags);
	}

	ZentaniaMiniApp(Context context, String className, int flags) {
		Intent intent = null;
		try {
			Class<?> cls = Class.forName(className);
			intent = new Intent(context, cls);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		initFromIntent(context, intent, flags);
	}

	@SuppressWarnings("deprecation")
	ZentaniaMiniApp(ZentaniaMiniApp other) {
		appId = other.appId;
		className = other.className;

		if (other.contentIntent != null)
			contentIntent = new Intent(other.contentIntent);

		if (other.icon != null)
			icon = other.icon.clone();
		bubbleBackgroundColor = other.bubbleBackgroundColor;

		if (other.extras != null)
			extras = new Bundle(other.extras);
		packageName = other.packageName;

		flags = other.flags;

		notificationBadgeNumber = other.notificationBadgeNumber;

		contentTitle = other.contentTitle;
		contentText = other.contentText;
		notificationText = other.notificationText;

		if (other.when != null)
			when = new Date(other.when.getTime());

		notificationId = other.notificationId;
		notificationDefaults = other.notificationDefaults;
		notificationFlags = other.notificationFlags;
		if (other.sound != null) {
			sound = other.sound.buildUpon().build();
		}

		if (other.vibratePattern != null)
			vibratePattern = other.vibratePattern.clone();

		ledColor = other.ledColor;
		pinned = other.pinned;
		enabled = other.enabled;

		if (other.extension != null)
		{
			try {
				extension = other.extension.getClass().newInstance();
				extension.mode = other.extension.mode;
				for (String e : other.extension.entries)
					extension.entries.add(e);
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			}
		}
		
		type = other.type;
	}

	void initFromIntent(Context context, Intent intent, int flags) {
		packageName = context.getPackageName();

		className = intent.getComponent().getClassName();
		this.flags = flags;

		try {
			contentTitle = context.getString(context.getApplicationInfo().labelRes);
		} catch (Exception e) {
			contentTitle = "";
		}

		contentIntent = new Intent(intent);
		contentIntent.setPackage(packageName);
	}

	/**
	 * Set the entry icon from a raw byte array
	 * 
	 * @param icon raw byte array holding the image
	 * @return this instance for chaining
	 */
	public ZentaniaMiniApp setIcon(byte[] icon) {
		this.icon = icon;
		return this;
	}
	
	/**
	 * Set the entry icon from a bitmap
	 * 
	 * @param bitmap bitmap of the icon
	 * @return this instance for chaining
	 */
	public ZentaniaMiniApp setIcon(Bitmap bitmap) {
		return setIcon(AppUtils.toByteArray(bitmap));
	}

	/**
	 * Set entry icon from a resource id
	 * 
	 * @param context context used to load the resource
	 * @param resId the resource id to set
	 * @return this instance for chaining
	 */
	public ZentaniaMiniApp setIcon(Context context, int resId)
	{
		try
		{
			Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			icon = out.toByteArray();
			return this;
		}
		catch(Resources.NotFoundException e)
		{
			throw new ZentaniaException("Mini app icon not found - Does your application has an icon?");
		}
	}
	
	/**
	 * Sets the intent that will navigate to this particular mini app.
	 * 
	 * @param contentIntent
	 *            Which view to load when clicking the mini app.
	 * @return this instance for chaining
	 */
	public ZentaniaMiniApp setContentIntent(Intent contentIntent) {
		this.contentIntent = new Intent(contentIntent);
		className = contentIntent.getComponent().getClassName();
		this.contentIntent.setPackage(packageName);
		return this;
	}

	/**
	 * Get a copy of the intent for this mini-app, so that changing it
	 * does not alter the stored one.
	 * 
	 * @return a copy of the content intent
	 */
	public Intent getContentIntent() {
		return new Intent(contentIntent);
	}
	
	/**
	 * @return the application id
	 */
	public long getAppId() {
		return appId;
	}

	void logEvent(String message) {
		AppUtils.log("<316>", message);
	}
}
