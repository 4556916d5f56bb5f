package com.zentania.sdk;

import android.os.Handler;

/**
 * Told when an SsaView animation has ended. onFinished runs on the handler given, or at once when
 * there is none.
 */
abstract class AnimationCallback {
	private final Handler handler;

	AnimationCallback(Handler handler) {
		this.handler = handler;
	}

	abstract void onFinished();

	/**
	 * Runs onFinished on the handler (posted), or directly when the handler is null.
	 */
	void post() {
		if (handler == null) {
			onFinished();
		}
		else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onFinished();
				}
			});
		}
	}
}
