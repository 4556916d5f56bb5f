package com.zentania.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * A main-thread handler whose posts carry a key: a key has at most one post pending, which
 * postOnce keeps and clearAndPost replaces. Once finished, it posts nothing more.
 */
class MessageHandlerBase extends Handler {
	private static MessageHandlerBase instance;
	private static Handler mainHandler;
	private final Map<Object, Runnable> pending = new HashMap<Object, Runnable>();
	private boolean finished;

	MessageHandlerBase() {
		this(Looper.getMainLooper());
	}

	MessageHandlerBase(Looper looper) {
		super(looper);
	}

	static synchronized MessageHandlerBase getInstance() {
		if (instance == null) {
			instance = new MessageHandlerBase();
		}
		return instance;
	}

	static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	/** Finishes the shared instance; the next getInstance makes a new one. */
	static synchronized void clearAll() {
		if (instance != null) {
			instance.finish();
		}
	}

	void finish() {
		synchronized (MessageHandlerBase.class) {
			if (instance == this) {
				instance = null;
			}
		}
		finished = true;
		removeCallbacksAndMessages(null);
		pending.clear();
	}

	/** Keyed by the runnable's class, so a newer instance of the same code finds the pending one. */
	void postOnce(Runnable action) {
		postOnce(action, 0, action.getClass());
	}

	void postOnce(Runnable action, Integer delayMs) {
		postOnce(action, delayMs.intValue(), action.getClass());
	}

	void postOnce(Runnable action, Object key) {
		postOnce(action, 0, key);
	}

	void postOnce(Runnable action, int delayMs, Object key) {
		if (!pending.containsKey(key)) {
			clearAndPost(action, delayMs, key);
		}
	}

	void clearAndPost(final Runnable action, int delayMs, final Object key) {
		removeAllPostsFromQueue(key);
		if (finished) {
			return;
		}
		Runnable post = new Runnable() {
			@Override
			public void run() {
				pending.remove(key);
				action.run();
			}
		};
		pending.put(key, post);
		postAtTime(post, key, SystemClock.uptimeMillis() + delayMs);
	}

	void removeAllPostsFromQueue(Object key) {
		Runnable post = pending.remove(key);
		if (post != null) {
			removeCallbacks(post);
		}
		removeCallbacksAndMessages(key);
	}
}
