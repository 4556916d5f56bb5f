package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named preference file with one pending editor: puts are kept until commit, apply or save.
 */
class PrefStore {
	private final String name;
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	PrefStore(String name, Context context) {
		this.name = name;
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	Map<String, ?> getAll() {
		return prefs.getAll();
	}

	boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}

	void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	void putFloat(String key, float value) {
		editor.putFloat(key, value);
	}

	void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	void putString(String key, String value) {
		editor.putString(key, value);
	}

	void remove(String key) {
		editor.remove(key);
	}

	void clear() {
		editor.clear();
	}

	void commit() {
		editor.commit();
	}

	void apply() {
		editor.apply();
	}

	void save() {
		editor.commit();
	}

	/**
	 * Hands a boolean value of this store to the other SDK apps, through the set-value broadcast
	 * that their receivers store under the same name and key.
	 */
	void commitBoolean(Context context, String key, boolean value) {
		Intent intent = new Intent(AppUtils.ACTION);
		intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb4");
		intent.putExtra("com.zentania.sdk.p40", name);
		intent.putExtra("com.zentania.sdk.p37", key);
		intent.putExtra("com.zentania.sdk.p39", 4);
		intent.putExtra("com.zentania.sdk.p38", value);
		intent.putExtra("com.zentania.sdk.p4", context.getPackageName());
		context.sendBroadcast(intent);
	}
}
