/*
 * Stores each agent session as a JSON string under its id in a private preference file, writing
 * each change synchronously with commit. A record holds the session's creation and update times
 * and the mini app's fields; fromJson rebuilds a ZentaniaMiniApp from it, recreating the content
 * intent and the filter. loadSessions returns every record that parses, and loadCachedSessions
 * returns that same list. clearCache sets every stored badge count to zero without touching the
 * other fields.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the agent's sessions across a restart of the process, one JSON record per mini app in a
 * preference file. Badge counts are the cached part, which a reboot clears.
 */
class MiniAppStore {
	private final SharedPreferences prefs;

	MiniAppStore(Context context) {
		prefs = context.getSharedPreferences("zmas", Context.MODE_PRIVATE);
	}

	void addSession(MiniAppSession session) {
		updateSession(session);
	}

	void updateSession(MiniAppSession session) {
		try {
			prefs.edit().putString(String.valueOf(session.id), toJson(session).toString()).commit();
		} catch (JSONException e) {
			AppUtils.logError("<0>", e);
		}
	}

	/**
	 * Rewrites only the badge of a record already stored; an unknown id changes nothing.
	 */
	void updateBadge(long id, int count) {
		try {
			String stored = prefs.getString(String.valueOf(id), null);
			if (stored != null) {
				JSONObject json = new JSONObject(stored);
				json.put("badge", count);
				prefs.edit().putString(String.valueOf(id), json.toString()).commit();
			}
		} catch (JSONException e) {
			AppUtils.logError("<0>", e);
		}
	}

	void removeSession(long id) {
		prefs.edit().remove(String.valueOf(id)).commit();
	}

	void removeAllSessions() {
		prefs.edit().clear().commit();
	}

	ArrayList<MiniAppSession> loadSessions() {
		ArrayList<MiniAppSession> sessions = new ArrayList<MiniAppSession>();
		// A record that fails to parse, or lacks a required key, is logged and skipped, so one bad
		// entry does not lose the others.
		for (Object stored : prefs.getAll().values()) {
			try {
				sessions.add(fromJson(new JSONObject((String) stored)));
			} catch (Exception e) {
				AppUtils.logError("<0>", e);
			}
		}
		return sessions;
	}

	ArrayList<MiniAppSession> loadCachedSessions() {
		return loadSessions();
	}

	/** Resets the cached badge counts. */
	void clearCache() {
		for (MiniAppSession session : loadSessions()) {
			updateBadge(session.id, 0);
		}
	}

	private static JSONObject toJson(MiniAppSession session) throws JSONException {
		ZentaniaMiniApp app = session.info;
		JSONObject json = new JSONObject();
		// Both session dates must be non-null here.
		json.put("id", session.id).put("created", session.createdAt.getTime()).put("updated", session.lastUpdated.getTime());
		json.put("class", app.className).put("package", app.packageName).put("flags", app.flags).put("type", app.type);
		json.put("color", app.bubbleBackgroundColor).put("badge", app.notificationBadgeNumber);
		json.put("pinned", app.pinned).put("enabled", app.enabled);
		// putOpt leaves out keys whose value is null, and fromJson reads these optional keys with
		// has or optString.
		json.putOpt("icon", app.icon != null ? Base64.encodeToString(app.icon, Base64.NO_WRAP) : null);
		json.putOpt("title", text(app.contentTitle)).putOpt("text", text(app.contentText)).putOpt("notification", text(app.notificationText));
		json.putOpt("when", app.when != null ? app.when.getTime() : null);
		if (app.extension != null) {
			// Only the filter's class name and entries are stored; mode comes back from that
			// class's constructor, for example 3 for ExcludeListFilter.
			json.put("filter", app.extension.getClass().getName()).put("entries", new JSONArray(app.extension.entries));
		}
		return json;
	}

	private static String text(CharSequence text) {
		return text != null ? text.toString() : null;
	}

	private static MiniAppSession fromJson(JSONObject json) throws Exception {
		ZentaniaMiniApp app = new ZentaniaMiniApp();
		app.appId = json.getLong("id");
		app.className = json.getString("class");
		app.packageName = json.getString("package");
		// The content intent is not stored; it is rebuilt to name the mini app's class in its
		// package.
		app.contentIntent = new Intent().setClassName(app.packageName, app.className).setPackage(app.packageName);
		app.flags = json.getInt("flags");
		app.type = json.getInt("type");
		app.bubbleBackgroundColor = json.getInt("color");
		app.notificationBadgeNumber = json.getInt("badge");
		app.pinned = json.getBoolean("pinned");
		app.enabled = json.getBoolean("enabled");
		app.icon = json.has("icon") ? Base64.decode(json.getString("icon"), Base64.NO_WRAP) : null;
		app.contentTitle = json.optString("title", null);
		app.contentText = json.optString("text", null);
		app.notificationText = json.optString("notification", null);
		app.when = json.has("when") ? new Date(json.getLong("when")) : null;
		if (json.has("filter")) {
			// newInstance needs a public no-argument constructor, which DefaultFilter,
			// ExcludeListFilter and ListMatchFilter have.
			app.extension = (DefaultFilter) Class.forName(json.getString("filter")).newInstance();
			JSONArray entries = json.getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++) {
				app.extension.entries.add(entries.getString(i));
			}
		}
		// This constructor takes the id from app.appId and does not read its context, so null is
		// passed.
		MiniAppSession session = new MiniAppSession(null, app);
		session.createdAt = new Date(json.getLong("created"));
		session.lastUpdated = new Date(json.getLong("updated"));
		return session;
	}
}
