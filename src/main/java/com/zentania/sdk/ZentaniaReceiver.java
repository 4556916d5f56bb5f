package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receiver for boot-complete, package-replaced and Zentania broadcasts.
 */
public final class ZentaniaReceiver extends BroadcastReceiver {
	static final boolean DEBUG = false;

	private Context context;
	private Intent intent;

	public ZentaniaReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;

		ErrorReporter.init(this.context, true);

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			onBootCompleted();
		}
		else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			onPackageReplaced();
		}
		else if (intent.getAction().equals(AppUtils.ACTION)) {
			String type = intent.getStringExtra("com.zentania.sdk.p28");
			if (type != null) {
				if (type.equals("com.zentania.sdk.trb1")) {
					onToggle();
				}
				else if (type.equals("com.zentania.sdk.trb2")) {
					onRefresh();
				}
				else if (type.equals("com.zentania.sdk.trb3")) {
					onProfileUpdate();
				}
				else if (type.equals("com.zentania.sdk.trb4")) {
					onSetValue();
				}
			} else {
				logError("<224>");
			}
		}
	}

	/**
	 * Initializes the {@link AppAgent} after the device's boot is completed.
	 */
	private void onBootCompleted() {
		logEvent("<225>");
		AppAgent.getInstance(context.getApplicationContext(), true);
	}

	/**
	 * Initializes the {@link AppAgent} when this package has been replaced.
	 */
	private void onPackageReplaced(){
		// The broadcast is a global event
		if (intent.getData()!=null && TextUtils.equals(intent.getData().getSchemeSpecificPart(), context.getPackageName())) {
			logEvent("<226>");
			AppAgent.getInstance(context.getApplicationContext());
		}
	}

	private void onRefresh() {
		logEvent("<227>");
		AppAgent.getInstance(context.getApplicationContext());
	}

	private void onToggle() {
		logEvent("<228>");
		if (intent.getBooleanExtra("com.zentania.sdk.p29", true)) {
			if (!AppUtils.isEnabled(context)) {
				AppUtils.setEnabled(context, true);
				AppUtils.startSync(context);
			}
		}
		else {
			if (AppUtils.isEnabled(context))
				AppAgent.getInstance(context).sendReady();
		}
	}
	
	
	private void onProfileUpdate() {
		if (!TextUtils.equals(context.getPackageName(), intent.getStringExtra("com.zentania.sdk.p4"))) {
			logEvent("<229>" + intent.getLongExtra("com.zentania.sdk.p30", 0));
			PrefStore uiPrefs = new PrefStore("uprf", context.getApplicationContext());
			uiPrefs.putLong("uiprf2", intent.getLongExtra("com.zentania.sdk.p31", 0));
			uiPrefs.putLong("uiprf1", intent.getLongExtra("com.zentania.sdk.p30", 0));
			uiPrefs.apply();
		}
	}
	
	private void onSetValue() {
		String prefName = intent.getStringExtra("com.zentania.sdk.p40");
		String key = intent.getStringExtra("com.zentania.sdk.p37");
		int valueType = intent.getIntExtra("com.zentania.sdk.p39", 0); 
		String senderPackage = intent.getStringExtra("com.zentania.sdk.p4");
		
		PrefStore prefStore = new PrefStore(prefName, context);
		if (!TextUtils.equals(context.getPackageName(), senderPackage)
			&& prefName != null && key != null && valueType != 0) {
			logEvent("<230>");
			switch (valueType) {
				case 1:
					prefStore.putInt(key, intent.getIntExtra("com.zentania.sdk.p38", 0));
					break;
				case 2:
					prefStore.putString(key, intent.getStringExtra("com.zentania.sdk.p38"));
					break;
				case 3:
					prefStore.putLong(key, intent.getLongExtra("com.zentania.sdk.p38", 0));
					break;
				case 4:
					prefStore.putBoolean(key, intent.getBooleanExtra("com.zentania.sdk.p38", false));
					break;
				case 5:
					prefStore.putFloat(key, intent.getFloatExtra("com.zentania.sdk.p38", 0));
					break;
			}
			prefStore.apply();
		}
	}
	
	void logEvent(String message) {
		AppUtils.log("<231>", message);
	}
	
	void logError(String message) {
		AppUtils.logError("<231>", message);
	}
}
