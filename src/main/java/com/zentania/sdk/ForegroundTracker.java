/*
 * Polls the top task's package once a second and keeps, among the watched mini app ids, the set
 * whose filter lets them show. Each time an id enters or leaves that set, the open or close
 * listener runs with that id. pause and resume stop and restart the poll, and stop also forgets
 * every id. The items table is shared with the caller and read on each poll, so an id whose
 * session is gone from it counts as not showing. Polling re-arms itself only while some watched
 * item has a filter other than the plain DefaultFilter.
 */
package com.zentania.sdk;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Follows the app in the foreground and tells, through the open and close listeners, when an
 * item's filter starts or stops letting it show. Items whose filter lets them show are tracked.
 */
class ForegroundTracker {
	private static final int POLL_MS = 1000;
	private final Context context;
	private final MessageHandlerBase handler;
	private final Hashtable<Long, MiniAppSession> items;
	private final Set<Long> watched = new HashSet<Long>();
	private final Set<Long> tracked = new HashSet<Long>();
	/**
	 * Key of the single pending poll, so postOnce never queues a second one and pause can remove
	 * it.
	 */
	private final Object pollToken = new Object();
	private IdRunnable openListener;
	private IdRunnable closeListener;
	private boolean paused;

	ForegroundTracker(Context context, MessageHandlerBase handler, Hashtable<Long, MiniAppSession> items) {
		this.context = context;
		this.handler = handler;
		this.items = items;
	}

	void setOpenListener(IdRunnable listener) {
		openListener = listener;
	}

	void setCloseListener(IdRunnable listener) {
		closeListener = listener;
	}

	void track(MiniAppSession item) {
		watched.add(item.id);
		if (allows(item, foregroundPackage())) {
			tracked.add(item.id);
		}
		schedule();
	}

	void untrack(long id) {
		watched.remove(id);
		tracked.remove(id);
	}

	boolean isTracked(long id) {
		return tracked.contains(id);
	}

	void pause() {
		paused = true;
		handler.removeAllPostsFromQueue(pollToken);
	}

	void resume() {
		paused = false;
		schedule();
	}

	void stop() {
		pause();
		watched.clear();
		tracked.clear();
	}

	private boolean allows(MiniAppSession item, String foreground) {
		return item.info.extension == null || item.info.extension.allows(foreground);
	}

	/** Polls only for filters that depend on the foreground app. */
	private void schedule() {
		for (long id : watched) {
			if (!paused && items.containsKey(id) && items.get(id).info.extension != null
					&& items.get(id).info.extension.getClass() != DefaultFilter.class) {
				handler.postOnce(new Runnable() {
					@Override
					public void run() {
						poll();
					}
				}, POLL_MS, pollToken);
				return;
			}
		}
	}

	private void poll() {
		String foreground = foregroundPackage();
		// Iterates a copy because the listeners run inside the loop and may track or untrack ids.
		for (long id : new HashSet<Long>(watched)) {
			MiniAppSession item = items.get(id);
			boolean shows = item != null && allows(item, foreground);
			if (shows != tracked.contains(id)) {
				IdRunnable listener = shows ? openListener : closeListener;
				if (shows) {
					tracked.add(id);
				} else {
					tracked.remove(id);
				}
				if (listener != null) {
					listener.id = id;
					listener.run();
				}
			}
		}
		schedule();
	}

	@SuppressWarnings("deprecation")
	private String foregroundPackage() {
		try {
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
			// Null when no task is visible to the caller or the call is refused; ListMatchFilter
			// then hides and ExcludeListFilter shows.
			return tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null ? null : tasks.get(0).topActivity.getPackageName();
		} catch (SecurityException e) {
			return null;
		}
	}
}
