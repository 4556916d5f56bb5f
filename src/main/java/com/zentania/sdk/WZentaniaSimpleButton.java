package com.zentania.sdk;

import android.content.Context;
import android.view.View;

public class WZentaniaSimpleButton extends SimpleButtonBase {

	public WZentaniaSimpleButton(Context context) {
		super(context);
	}

	public WZentaniaSimpleButton(View layout, Context context) {
		super(layout, context);
	}	
	
}
