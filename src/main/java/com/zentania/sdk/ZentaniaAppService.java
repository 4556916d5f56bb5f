package com.zentania.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.WindowManager;

/**
 * This Service is used to manage the app's life cycle
 */
public final class ZentaniaAppService extends Service {
	static final int SERVICE_KEY = 2873818;
	private static boolean started = false;
	private static final Object LOCK = new Object();
	private final IBinder binder = new LocalBinder();

	private AppAgent manager;
	private int orientation;
	private WindowManager windowManager;

	private BroadcastReceiver receiver;

	
	public ZentaniaAppService() {
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		synchronized (LOCK) {
			if (!started) {
				super.onCreate();
	
				started = true;
				logEvent("<146>");

				initServices();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logEvent("<147>");
		return START_STICKY;
	}
	
	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	private void initServices() {
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		manager = AppAgent.getInstance(getApplicationContext());

		manager.attachWindowManager(windowManager);

		orientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation != orientation)
			manager.delayTap();
		orientation = newConfig.orientation;
		manager.checkNetworkChange();
		logEvent("<148>");
	}

	@Override
	public void onDestroy() {
		logEvent("<149>");
		started = false;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
		manager.markLowMemory();
	}
	
	void logEvent(String message) {
		AppUtils.log("<150>", message);
	}
	
	class LocalBinder extends Binder {
		
		public ZentaniaAppService getService() {
			return ZentaniaAppService.this;
		}
	}
}
