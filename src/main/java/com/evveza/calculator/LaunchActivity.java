package com.evveza.calculator;

import android.app.Activity;
import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaPersistentMiniApp;

/**
 * Empty activity that serves as a landing screen so that the app can be started, but do nothing but quickly deploy
 * the Zentania Mini App and exit.
 */
public class LaunchActivity extends Activity {

    /**
     * Toggles the bubble: removes all mini apps if any exist, otherwise adds one, then exits.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize BugSense.
        BugSenseHandler.initAndStartSession(getApplicationContext(), BuildConsts.BUGSENSE_ID);

        final Zentania zentania = Zentania.getInstance(this);
        if (!zentania.getAllMiniApps().isEmpty()) {
            zentania.removeAllMiniApps();
        } else {
            ZentaniaPersistentMiniApp miniApp = new ZentaniaPersistentMiniApp(this, ZentaniaCalculator.class);
            miniApp.contentTitle = "Floating Calculator";
            // ARGB value with a fully opaque alpha byte.
            miniApp.bubbleBackgroundColor = 0xff4b4b50;
            miniApp.allowUserToDismiss(true);
            miniApp.notificationText = "Touch the bubble to open the Floating Calculator";

            zentania.addMiniApp(miniApp);
        }

        // Finishes at once so no screen stays visible.
        finish();
    }
}
