package com.zentania.sdk;

import android.content.Context;

import java.util.ArrayList;

/**
 * The app's entry to the SDK: adds, lists and removes its mini apps through the app agent.
 */
public class Zentania {
	private final AppAgent agent;

	private Zentania(Context context) {
		agent = AppAgent.getInstance(context.getApplicationContext());
	}

	public static Zentania getInstance(Context context) {
		return new Zentania(context);
	}

	/**
	 * @return the id given to the mini app
	 */
	public long addMiniApp(ZentaniaMiniApp miniApp) {
		return agent.addMiniApp(miniApp);
	}

	/** Copies of the app's mini apps, each of the type it was added as. */
	public ArrayList<ZentaniaMiniApp> getAllMiniApps() {
		return agent.getMiniApps();
	}

	public void removeAllMiniApps() {
		agent.removeAll();
	}
}
