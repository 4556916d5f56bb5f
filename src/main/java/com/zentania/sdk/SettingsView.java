package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The SDK's built-in settings screen, shown in the sidebar: a switch that turns the sidebar off
 * (or on again) through the toggle broadcast.
 */
class SettingsView extends LinearLayout {

	private final Analytics analytics;

	SettingsView(Context context, Analytics analytics) {
		super(context);
		this.analytics = analytics;

		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		int padding = (int) AppUtils.convertDpToPx(16, context);
		setPadding(padding, padding, padding, padding);

		TextView title = new TextView(context);
		title.setText("Settings");
		title.setTextColor(Color.BLACK);
		title.setTextSize(20);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setPadding(0, 0, 0, padding);
		addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Switch sidebarSwitch = new Switch(context);
		sidebarSwitch.setText("Sidebar enabled");
		sidebarSwitch.setTextColor(Color.BLACK);
		sidebarSwitch.setTextSize(16);
		// The screen is only reachable from an open sidebar, so it is enabled.
		sidebarSwitch.setChecked(true);
		sidebarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onSidebarToggled(isChecked);
			}
		});
		addView(sidebarSwitch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sends the toggle broadcast (trb1) that ZentaniaReceiver handles.
	 */
	private void onSidebarToggled(boolean isChecked) {
		analytics.logEvent("User", "Settings Sidebar Toggle", String.valueOf(isChecked));

		Context context = getContext();
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb1");
		intent.putExtra("com.zentania.sdk.p29", isChecked);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
