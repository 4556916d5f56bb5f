package com.zentania.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The activity of a mini app: the agent starts it when its item is opened in the sidebar. It
 * places its window in the sidebar's content area, tells the agent when it is shown and when it
 * is gone, finishes on the agent's close message, and hands Back to the sidebar.
 */
public class MiniAppActivity extends Activity {
	private AppAgent agent;
	private long appId;
	private long session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		agent = AppAgent.getInstance(getApplicationContext());
		Intent intent = getIntent();
		appId = intent.getLongExtra("com.zentania.sdk.p1", 0);
		session = intent.getLongExtra("com.zentania.sdk.p26", 0);
		agent.setAppTimestamp(appId, session);
		Bundle frame = intent.getBundleExtra("com.zentania.sdk.p2");
		if (frame != null) {
			placeWindow(frame);
		}
		agent.registerHandler(appId, 4, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				finish();
			}
		});
	}

	/** The frame gives the left edge, the top and bottom insets, the gravity and the width ratio. */
	private void placeWindow(Bundle frame) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = frame.getInt("com.zentania.sdk.p24");
		params.x = frame.getInt("com.zentania.sdk.p19");
		params.y = frame.getInt("com.zentania.sdk.p20");
		params.width = (int) (metrics.widthPixels * frame.getFloat("com.zentania.sdk.p23"));
		params.height = metrics.heightPixels - params.y - frame.getInt("com.zentania.sdk.p22");
		getWindow().setAttributes(params);
	}

	@Override
	protected void onResume() {
		super.onResume();
		agent.beginTap(appId, session);
	}

	@Override
	public void onBackPressed() {
		agent.sendPrepare(appId);
	}

	@Override
	protected void onDestroy() {
		agent.finishTap(appId, session);
		super.onDestroy();
	}
}
