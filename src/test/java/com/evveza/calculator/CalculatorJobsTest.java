/*
 * Robolectric tests that drive the calculator while it runs inside the SDK's sidebar. The @Before
 * method starts the app through AndroidHost, taps the bubble and keeps the host, the UI service,
 * the calculator activity and its display in fields that press and key use, so every test starts
 * with the calculator open. Three tests push buttons or keys and read back the display text; one
 * reads the analytics tracker's hits; the last drives the Logic evaluator directly on the same
 * display.
 */
package com.evveza.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.zentania.sdk.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/**
 * At xhdpi one dp is two pixels, so the screen is 720 by 1280 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class CalculatorJobsTest {
    /**
     * These four fields are set anew before each test and are read by press, key and the tests.
     */
    private AndroidHost host;
    private Service uiService;
    private ZentaniaCalculator calculator;
    private EditText display;

    /** The user starts the app and taps the bubble: the agent starts the calculator in the sidebar. */
    @Before
    public void openCalculator() throws Exception {
        // A new host clears the static singletons, so each test starts as if in a fresh process.
        host = new AndroidHost();
        uiService = host.startApp();
        // The tap sends a down and an up at the centre, then runs the looper for 3000 ms so the
        // host can start the calculator activity the SDK launches.
        host.tap((View) AndroidHost.field(AndroidHost.field(uiService, "sidebar"), "bubbleTouchView"));
        // The activity lookup returns null if no calculator was started, and the next line then
        // throws NullPointerException.
        calculator = host.activity(ZentaniaCalculator.class);
        display = (EditText) calculator.findViewById(R.id.display);
    }

    /**
     * performClick calls the listener on the spot, so the display can be checked straight after,
     * without running the looper.
     */
    private void press(int... ids) {
        for (int id : ids) {
            calculator.findViewById(id).performClick();
        }
    }

    /**
     * A full press is a down then an up, sent straight to the display's key handling.
     */
    private void key(int keyCode) {
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Buttons insert and evaluate, DEL and CLEAR edit, the advanced page returns, errors show. */
    @Test
    public void buttonsCalculate() {
        // 1+2×3 gives 7, not 9: the multiplication is done before the addition.
        press(R.id.digit1, R.id.plus, R.id.digit2, R.id.mul, R.id.digit3, R.id.equal);
        assertEquals("7", display.getText().toString());

        // Page 1 of the pager holds the advanced functions such as sin.
        ViewPager pager = (ViewPager) calculator.findViewById(R.id.pager);
        press(R.id.clear);
        pager.setCurrentItem(1);
        press(R.id.sin);
        assertEquals("sin(", display.getText().toString());
        // Inserting from the advanced page turns the pager back to page 0.
        assertEquals(0, pager.getCurrentItem());
        // DEL removes only the 9, so "sin(" stays.
        press(R.id.digit9, R.id.del);
        assertEquals("sin(", display.getText().toString());
        // A long click on DEL clears the whole expression; performLongClick returns true when a
        // listener consumed it.
        assertTrue(calculator.findViewById(R.id.del).performLongClick());
        assertEquals("", display.getText().toString());

        // "2+" has no right operand, so the display shows the error string resource.
        press(R.id.digit2, R.id.plus, R.id.equal);
        assertEquals(calculator.getString(R.string.error), display.getText().toString());
    }

    /** The = key and Enter evaluate, up and down walk the history, left and right move the cursor. */
    @Test
    public void keysCalculate() {
        press(R.id.digit6, R.id.div, R.id.digit3);
        key(KeyEvent.KEYCODE_EQUALS);
        assertEquals("2", display.getText().toString());
        // The result 2 stays in the display and the next operator continues from it: 2+5 is 7.
        press(R.id.plus, R.id.digit5);
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("7", display.getText().toString());

        // The history goes newest first: the first up gives "2+5", the second the older "6÷3", and
        // down steps back.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("2+5", display.getText().toString());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("6÷3", display.getText().toString());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("2+5", display.getText().toString());

        // The cursor starts at the end, 3, of "2+5"; one step left puts it at 2, between "+" and
        // "5".
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, display.getSelectionEnd());
        // A digit goes in at the cursor, not at the end.
        press(R.id.digit1);
        assertEquals("2+15", display.getText().toString());
        // The text is 4 characters long, so the cursor cannot pass 4, however many times right is
        // pressed.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(4, display.getSelectionEnd());
    }

    /** The screen's start and stop and the app's events reach the tracker with both custom dimensions. */
    @Test
    public void analyticsReachTheTracker() throws Exception {
        Tracker tracker = GoogleAnalytics.getInstance(host.app).getTracker(host.app.getString(R.string.ga_trackingId));
        // While the calculator is started the tracker's screen name is its class name.
        assertEquals(ZentaniaCalculator.class.getName(), tracker.get(Fields.SCREEN_NAME));
        assertEquals(1, EasyTracker.getInstance(host.app).getActivitiesActive());
        Analytics.getInstance(host.app).sendEvent("Calculator", "Evaluate");
        // The event just sent is the last hit in the list; "&ea" is the event action parameter.
        Map<String, String> hit = tracker.getHits().get(tracker.getHits().size() - 1);
        assertEquals("Evaluate", hit.get("&ea"));
        // Every hit carries two custom dimensions, indexed by the Analytics constants: the SDK
        // version string and the browser mode flag, as text.
        assertEquals("0.9.4.163", hit.get(Fields.customDimension(Analytics.ZENTANIA_VERSION)));
        assertEquals("false", hit.get(Fields.customDimension(Analytics.BROWSER_MODE_ENABLED)));

        calculator.finish();
        // Running 1000 ms lets the host see the finishing activity and destroy it, which clears
        // the screen name.
        host.run(1000);
        assertNull(tracker.get(Fields.SCREEN_NAME));
        // The UI service's analytics object keeps event names in a list; the tap in @Before added
        // the sidebar open event.
        @SuppressWarnings("unchecked")
        List<String> events = (List<String>) AndroidHost.field(AndroidHost.field(uiService, "analytics"), "events");
        assertTrue(events.contains("User/Sidebar Open"));
    }

    /** The labels map to what the evaluator reads; results are rounded; what cannot be computed is an error. */
    @Test
    public void evaluationRules() {
        Logic logic = new Logic(display);
        // Each pair is an expression and its expected display. For example, 5!−0.5 is 120−0.5 =
        // 119.5; π is shown to 12 significant digits; 0.1+0.2 is rounded to 0.3 instead of showing
        // the binary error.
        String[][] cases = {{"√(16)+2^3", "12"}, {"ln(e)×log(100)", "2"}, {"5!−0.5", "119.5"}, {"π", "3.14159265359"},
            {"0.1+0.2", "0.3"}, {"1÷0", "Error"}, {"(−1)!", "Error"}, {"2(", "Error"}};
        for (String[] expression : cases) {
            // Clearing first keeps each case from continuing the previous result.
            logic.onClear();
            logic.insert(expression[0]);
            logic.onEnter();
            // The expression is the assertion message, so a failure names its case.
            assertEquals(expression[0], expression[1], display.getText().toString());
        }
        // The display shows "Error" from the last case, and a new digit replaces it instead of
        // appending.
        logic.insert("4");
        assertEquals("4", display.getText().toString());
        logic.onEnter();
        // After a result, a digit appends to it: 4 then 2 gives "42".
        logic.insert("2");
        assertEquals("42", display.getText().toString());
    }
}
