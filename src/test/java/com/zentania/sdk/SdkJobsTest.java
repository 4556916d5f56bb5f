/*
 * Robolectric tests of the sidebar as a user meets it. Each test gets a new AndroidHost, starts
 * the calculator app and drives the bubble, sidebar, menu, settings, search, broadcasts and crash
 * handling through fields read by reflection, touches and clicks, running the looper after each
 * step so the host can start and stop services and activities. startApp fills the service and
 * sidebar fields, openCalculator adds a tap on the bubble, and pressMenu needs the sidebar, so
 * tests call them in that order. Broadcasts are checked by their p28 type extra through action and
 * sent.
 */
package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.evveza.calculator.LaunchActivity;
import com.evveza.calculator.ZentaniaCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * At xhdpi the screen is 720 by 1280 px, the numbers behind the positions asserted below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SdkJobsTest {
	private AndroidHost host;
	private ZentaniaUIService service;
	private ZentaniaMainUI sidebar;

	@Before
	public void start() throws Exception {
		// A new host per test clears the SDK's static state.
		host = new AndroidHost();
	}

	/** The first start adds the calculator and binds the UI service; the second removes it. */
	@Test
	public void launchTogglesTheFloatingCalculator() throws Exception {
		// The first launch adds the persistent calculator, binds the UI service and finishes
		// LaunchActivity, so that activity is gone after the run.
		host.launch(LaunchActivity.class);
		host.run(1000);
		List<ZentaniaMiniApp> apps = Zentania.getInstance(host.app).getAllMiniApps();
		assertEquals(1, apps.size());
		ZentaniaPersistentMiniApp app = (ZentaniaPersistentMiniApp) apps.get(0);
		assertEquals("Floating Calculator", app.contentTitle);
		assertEquals(0xff4b4b50, app.bubbleBackgroundColor);
		assertTrue(app.enabled);
		assertNotNull(host.service(ZentaniaUIService.class));
		assertNull(host.activity(LaunchActivity.class));
		// The bug reporter's session key is the one the app passes.
		assertEquals("BUGSENSE_API_KEY", BugSenseHandler.getSessionKey());

		// Launching again toggles the calculator off: the mini app is removed and the UI service
		// is no longer running.
		host.launch(LaunchActivity.class);
		host.run(1000);
		assertTrue(Zentania.getInstance(host.app).getAllMiniApps().isEmpty());
		assertNull(host.service(ZentaniaUIService.class));
	}

	private void startApp() throws Exception {
		// The host returns the service it bound or started; the sidebar is read from the service's
		// field.
		service = (ZentaniaUIService) host.startApp();
		sidebar = (ZentaniaMainUI) AndroidHost.field(service, "sidebar");
	}

	/** The windows are added; the bubble sits on the right edge at mid height in the app's colour, with the hint. */
	@Test
	public void bubbleAppearsOnTheRightEdgeWithTheHint() throws Exception {
		startApp();
		BubbleIconView bubble = (BubbleIconView) AndroidHost.field(sidebar, "bubbleView");
		// x 720 is the right edge of the 720 px screen, and y 640 is half of 1280.
		assertEquals(720, bubble.getPositionX());
		assertEquals(640, bubble.getItemY());
		assertEquals(0xff4b4b50, AndroidHost.field(bubble, "bubbleColor"));
		SideTabHintView hint = (SideTabHintView) AndroidHost.field(sidebar, "sideTabHint");
		assertEquals(View.VISIBLE, hint.getItemVisibility());
		assertEquals("Touch the bubble to open the Floating Calculator", AndroidHost.field(hint, "text"));
		android.view.View sidebarWindow = (View) AndroidHost.field(sidebar, "sidebarContainer");
		// While closed the sidebar window sits at a negative x, off the left edge, yet stays
		// added.
		assertTrue(((WindowManager.LayoutParams) sidebarWindow.getLayoutParams()).x < 0);
		assertTrue(host.windows().contains(sidebarWindow));
	}

	/**
	 * One event whose down time and event time are both now, dispatched to the view without
	 * running the looper.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void openCalculator() throws Exception {
		startApp();
		host.tap((View) AndroidHost.field(sidebar, "bubbleTouchView"));
	}

	/** The user presses the sidebar's menu button, which acts on the press. */
	private void pressMenu() throws Exception {
		// The menu button acts on ACTION_DOWN, so no up is sent; the run lets the menu open or
		// close.
		touch((View) AndroidHost.field(sidebar, "menuButton"), MotionEvent.ACTION_DOWN, 10, 10);
		host.run(1000);
	}

	/** A tap on the bubble slides the sidebar in and the calculator runs in its content area. */
	@Test
	public void tapOnTheBubbleOpensTheCalculator() throws Exception {
		openCalculator();
		assertTrue(sidebar.isSidebarOpen());
		View content = (View) AndroidHost.field(sidebar, "contentView");
		// 576 px is four fifths of the 720 px screen width.
		assertEquals(576, content.getLayoutParams().width);
		// Open, the sidebar window moves to x 0.
		assertEquals(0, ((WindowManager.LayoutParams) ((View) AndroidHost.field(sidebar, "sidebarContainer")).getLayoutParams()).x);
		ZentaniaCalculator calculator = host.activity(ZentaniaCalculator.class);
		assertNotNull(calculator);
		// The calculator window has the content width and starts below the sidebar header.
		WindowManager.LayoutParams window = calculator.getWindow().getAttributes();
		assertEquals(576, window.width);
		assertEquals(sidebar.getHeaderHeight(), window.y);
		// The loading view is detached once the calculator shows.
		assertNull(((View) AndroidHost.field(sidebar, "loadingView")).getParent());
		assertEquals("Floating Calculator", ((TextView) AndroidHost.field(sidebar, "titleView")).getText().toString());
	}

	/** A tap outside closes the sidebar; the calculator finishes and the agent reports it. */
	@Test
	public void tapOutsideClosesTheSidebarAndTheCalculator() throws Exception {
		openCalculator();
		long id = Zentania.getInstance(host.app).getAllMiniApps().get(0).getAppId();
		// A handler registered for the app's id shows the agent's state after the close.
		AppAgent.getInstance(host.app).registerHandler(id, 5, new android.os.Handler(android.os.Looper.getMainLooper()));
		// x 600 lies past the 576 px content area, so the touch lands outside it.
		touch((View) AndroidHost.field(sidebar, "sidebarContainer"), MotionEvent.ACTION_DOWN, 600, 300);
		host.run(3000);
		assertFalse(sidebar.isSidebarOpen());
		assertFalse((Boolean) AndroidHost.field(service, "sidebarOpen"));
		assertNull(host.activity(ZentaniaCalculator.class));
		// An active id of 0 means no mini app is active.
		assertEquals(0L, AppAgent.getInstance(host.app).getActiveId());
		assertTrue(((WindowManager.LayoutParams) ((View) AndroidHost.field(sidebar, "sidebarContainer")).getLayoutParams()).x < 0);
	}

	/** A dragged bubble follows the finger, settles on the nearer edge, and starts there next time. */
	@Test
	public void draggedBubbleSettlesOnTheNearerEdgeAndIsRemembered() throws Exception {
		startApp();
		View touchWindow = (View) AndroidHost.field(sidebar, "bubbleTouchView");
		BubbleIconView bubble = (BubbleIconView) AndroidHost.field(sidebar, "bubbleView");
		long down = SystemClock.uptimeMillis();
		// The finger goes down at 45,45 and moves to 200,320; the bubble's y follows it at once.
		touchWindow.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 45, 45, 0));
		touchWindow.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, 200, 320, 0));
		assertEquals(320, bubble.getItemY());
		// On release x 200 is nearer the left edge of the 720 px screen, so the bubble settles at
		// x 0.
		touchWindow.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 200, 320, 0));
		host.run(1000);
		assertEquals(0, bubble.getPositionX());
		PrefStore prefs = new PrefStore("uprf", host.app);
		// The pref stores -1 for the left edge and 0.25 for the height, 320 of 1280.
		assertEquals(-1, prefs.getInt("uiprf4", 0));
		assertEquals(0.25f, prefs.getFloat("uiprf3", 0), 0.001f);

		// This launch toggles the calculator off; startApp launches again and brings it back with
		// a new sidebar, which reads the stored place.
		host.launch(LaunchActivity.class);
		startApp();
		bubble = (BubbleIconView) AndroidHost.field(sidebar, "bubbleView");
		assertEquals(0, bubble.getPositionX());
		assertEquals(320, bubble.getItemY());
	}

	/** The menu lists the mini apps; selecting one opens it, the extra button opens Settings, the button again closes. */
	@Test
	public void menuListsTheMiniAppsAndOpensSettings() throws Exception {
		openCalculator();
		pressMenu();
		SidebarOverlay overlay = (SidebarOverlay) AndroidHost.field(sidebar, "sidebarOverlay");
		assertTrue(host.windows().contains(overlay));
		// The overlay's list holds 2 rows, one of them Search.
		LinearLayout rows = (LinearLayout) AndroidHost.field(overlay, "list");
		assertEquals(2, rows.getChildCount());
		// Choosing Search shows the Search screen, removes the overlay window and finishes the
		// calculator.
		row(rows, "Search").performClick();
		host.run(1000);
		assertTrue(sidebar.isSearchShown());
		assertFalse(host.windows().contains(overlay));
		assertNull(host.activity(ZentaniaCalculator.class));

		pressMenu();
		((LinearLayout) AndroidHost.field(sidebar, "altMenuView")).getChildAt(0).performClick();
		host.run(1000);
		assertTrue(sidebar.isSettingsShown());
		assertFalse(sidebar.isSearchShown());

		// The first press opens the menu, the second closes it and removes its window.
		pressMenu();
		pressMenu();
		assertFalse(host.windows().contains(overlay));
	}

	/**
	 * Rows are matched on the text of their second child; a missing title fails the test with that
	 * title.
	 */
	private static View row(LinearLayout rows, String title) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			if (title.equals(((TextView) row.getChildAt(1)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(title);
	}

	/** The header's close button removes the calculator from the agent and its store, and the UI service exits. */
	@Test
	public void closeButtonDismissesTheCalculator() throws Exception {
		openCalculator();
		View closeButton = (View) AndroidHost.field(sidebar, "closeButton");
		// The close button shows because the app allows the user to dismiss it.
		assertEquals(View.VISIBLE, closeButton.getVisibility());
		closeButton.performClick();
		host.run(3000);
		// The mini app leaves both the agent and the store; with no apps left the UI service is
		// gone and marked terminated.
		assertTrue(Zentania.getInstance(host.app).getAllMiniApps().isEmpty());
		assertTrue(new MiniAppStore(host.app).loadSessions().isEmpty());
		assertNull(host.service(ZentaniaUIService.class));
		assertTrue((Boolean) AndroidHost.field(service, "terminated"));
	}

	/** Landscape shows the header's menu button and keeps the bubble's place; screen off closes the sidebar. */
	@Test
	public void rotationAndScreenOffReachTheSidebar() throws Exception {
		openCalculator();
		// In portrait the footer holds the menu button, and the header's copy is hidden; landscape
		// swaps them.
		assertEquals(View.VISIBLE, ((View) AndroidHost.field(sidebar, "footerView")).getVisibility());
		assertEquals(View.GONE, ((View) AndroidHost.field(sidebar, "headerMenuButton")).getVisibility());
		host.rotate("land");
		assertEquals(View.GONE, ((View) AndroidHost.field(sidebar, "footerView")).getVisibility());
		assertEquals(View.VISIBLE, ((View) AndroidHost.field(sidebar, "headerMenuButton")).getVisibility());
		BubbleIconView bubble = (BubbleIconView) AndroidHost.field(sidebar, "bubbleView");
		// The landscape screen is 1280 by 720, so x 1280 is again the right edge and y 360 again
		// the middle.
		assertEquals(1280, bubble.getPositionX());
		assertEquals(360, bubble.getItemY());

		// The power manager reports not interactive before the screen-off broadcast.
		shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run(1000);
		assertFalse(sidebar.isSidebarOpen());
		ForegroundTracker tracker = (ForegroundTracker) AndroidHost.field(service, "foregroundTracker");
		// Screen off closes the sidebar and pauses the foreground tracker; screen on resumes it.
		assertTrue((Boolean) AndroidHost.field(tracker, "paused"));
		shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.run(1000);
		assertFalse((Boolean) AndroidHost.field(tracker, "paused"));
	}

	/** Removing the app that is open, from the menu, waits until the menu closes. */
	@Test
	public void menuRemovalOfTheOpenAppWaitsForTheMenuToClose() throws Exception {
		openCalculator();
		pressMenu();
		LinearLayout rows = (LinearLayout) AndroidHost.field(AndroidHost.field(sidebar, "sidebarOverlay"), "list");
		((LinearLayout) row(rows, "Floating Calculator")).getChildAt(2).performClick();
		host.run(1000);
		// With the menu open the removal waits, so the app is still listed.
		assertEquals(1, Zentania.getInstance(host.app).getAllMiniApps().size());
		// Closing the menu lets the waiting removal run.
		pressMenu();
		host.run(2000);
		assertTrue(Zentania.getInstance(host.app).getAllMiniApps().isEmpty());
	}

	/**
	 * The intent carries its type in p28 and claims another app's package in p4.
	 */
	private Intent action(String type) {
		return new Intent("com.zentania.sdk.ZENTANIA_ACTION").putExtra("com.zentania.sdk.p28", "com.zentania.sdk." + type)
				.putExtra("com.zentania.sdk.p4", "com.other.app");
	}

	/**
	 * Collects the broadcasts the app sent whose p28 equals the given type.
	 */
	private List<Intent> sent(String type) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (("com.zentania.sdk." + type).equals(intent.getStringExtra("com.zentania.sdk.p28"))) {
				found.add(intent);
			}
		}
		return found;
	}

	/** The menu's Settings button shows the switch; turning it off disables the sidebar and stops the UI service. */
	@Test
	public void settingsSwitchTurnsTheSidebarOff() throws Exception {
		openCalculator();
		pressMenu();
		((LinearLayout) AndroidHost.field(sidebar, "altMenuView")).getChildAt(0).performClick();
		host.run(1000);
		assertTrue(sidebar.isSettingsShown());
		// The Settings view's second child is the sidebar switch, checked while the sidebar is on.
		Switch sidebarSwitch = (Switch) ((LinearLayout) AndroidHost.field(sidebar, "settingsView")).getChildAt(1);
		assertTrue(sidebarSwitch.isChecked());
		// Unchecking disables the SDK, and the UI service stops.
		sidebarSwitch.setChecked(false);
		host.run(1000);
		assertFalse(AppUtils.isEnabled(host.app));
		assertNull(host.service(ZentaniaUIService.class));
		assertTrue((Boolean) AndroidHost.field(service, "terminated"));
	}

	/** An address typed on the Search screen opens in the browser and closes the sidebar. */
	@Test
	public void searchOpensTheAddressInTheBrowser() throws Exception {
		openCalculator();
		// Selecting index -1 shows the Search screen, as the menu's Search row does.
		new ZentaniaMainUI.MiniAppSelectListener[] {(ZentaniaMainUI.MiniAppSelectListener) AndroidHost.field(sidebar, "miniAppSelectListener")}[0].onMiniAppSelected(-1);
		host.run(1000);
		assertTrue(sidebar.isSearchShown());
		// This view claims every back press.
		class ConsumingView extends View implements BackHandler {
			ConsumingView() {
				super(host.app);
			}

			@Override
			public boolean onBackPressed() {
				return true;
			}
		}
		((android.widget.FrameLayout) AndroidHost.field(sidebar, "appsArea")).addView(new ConsumingView());
		((View) AndroidHost.field(sidebar, "sidebarContainer")).dispatchKeyEventPreIme(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		host.run(1000);
		assertTrue(sidebar.isSearchShown());
		LinearLayout search = (LinearLayout) AndroidHost.field(sidebar, "searchView");
		((Button) search.getChildAt(1)).performClick();
		host.run(1000);
		assertTrue(host.outside.isEmpty());
		((EditText) search.getChildAt(0)).setText("example.com");
		((Button) search.getChildAt(1)).performClick();
		host.run(1000);
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertEquals(Uri.parse("http://example.com"), host.outside.get(0).getData());
		assertFalse(sidebar.isSidebarOpen());
	}

	/** After a reboot the receiver makes the agent again, which restores the stored mini app, and the bubble comes back. */
	@Test
	public void bootRestoresTheStoredMiniApp() throws Exception {
		startApp();
		long id = Zentania.getInstance(host.app).getAllMiniApps().get(0).getAppId();
		// unbindUiService is private, so it is called by reflection to stop the UI service.
		java.lang.reflect.Method unbind = AppAgent.class.getDeclaredMethod("unbindUiService");
		unbind.setAccessible(true);
		unbind.invoke(AppAgent.getInstance(host.app));
		host.run(1000);
		assertNull(host.service(ZentaniaUIService.class));

		// A new host clears the singletons, as a new process would, while the application and its
		// stored data stay.
		host = new AndroidHost();
		// The boot broadcast makes the receiver create the agent, which reads the store, adds the
		// mini app with the same id and starts a new UI service.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.run(2000);
		ZentaniaUIService restarted = host.service(ZentaniaUIService.class);
		assertNotNull(restarted);
		assertNotSame(service, restarted);
		assertEquals(id, Zentania.getInstance(host.app).getAllMiniApps().get(0).getAppId());
		assertTrue(((ZentaniaMainUI) AndroidHost.field(restarted, "sidebar")).hasMiniApp(id));
	}

	/** Toggle, refresh, profile update and set value, and the SDK's own senders of them. */
	@Test
	public void broadcastsBetweenSdkAppsAreHandledAndSent() throws Exception {
		startApp();
		// The start sends one trb4 with the app's own package in p4; after 11 seconds one trb3 has
		// been sent.
		assertEquals(1, sent("trb4").size());
		assertEquals("com.evveza.calculator", sent("trb4").get(0).getStringExtra("com.zentania.sdk.p4"));
		host.run(11000);
		assertEquals(1, sent("trb3").size());

		// trb1 with p29 false disables the SDK and stops the UI service; with true it enables it
		// again and sends one trb2.
		host.app.sendBroadcast(action("trb1").putExtra("com.zentania.sdk.p29", false));
		host.run(1000);
		assertFalse(AppUtils.isEnabled(host.app));
		assertNull(host.service(ZentaniaUIService.class));
		host.app.sendBroadcast(action("trb1").putExtra("com.zentania.sdk.p29", true));
		host.run(1000);
		assertTrue(AppUtils.isEnabled(host.app));
		assertEquals(1, sent("trb2").size());

		// A trb3 without p4 is ignored, so 41 is never stored; the next one stores p30 and p31 in
		// the profile.
		Intent anonymous = action("trb3").putExtra("com.zentania.sdk.p30", 41L);
		anonymous.removeExtra("com.zentania.sdk.p4");
		host.app.sendBroadcast(anonymous);
		host.app.sendBroadcast(action("trb3").putExtra("com.zentania.sdk.p30", 42L).putExtra("com.zentania.sdk.p31", 7L));
		// Each trb4 names a store in p40, a key in p37, a type code in p39 from 1 to 5, and a
		// value of that type in p38.
		Object[][] values = {{1, 5}, {2, "five"}, {3, 5L}, {4, true}, {5, 5.5f}};
		for (Object[] value : values) {
			Intent intent = action("trb4").putExtra("com.zentania.sdk.p40", "shared").putExtra("com.zentania.sdk.p37", "k" + value[0])
					.putExtra("com.zentania.sdk.p39", (Integer) value[0]);
			host.app.sendBroadcast(value[1] instanceof Integer ? intent.putExtra("com.zentania.sdk.p38", (Integer) value[1])
					: value[1] instanceof String ? intent.putExtra("com.zentania.sdk.p38", (String) value[1])
					: value[1] instanceof Long ? intent.putExtra("com.zentania.sdk.p38", (Long) value[1])
					: value[1] instanceof Boolean ? intent.putExtra("com.zentania.sdk.p38", (Boolean) value[1])
					: intent.putExtra("com.zentania.sdk.p38", (Float) value[1]));
		}
		// The same trb4 claiming the app's own package is ignored, so the key "own" never appears.
		host.app.sendBroadcast(action("trb4").putExtra("com.zentania.sdk.p4", "com.evveza.calculator").putExtra("com.zentania.sdk.p40", "shared")
				.putExtra("com.zentania.sdk.p37", "own").putExtra("com.zentania.sdk.p39", 1).putExtra("com.zentania.sdk.p38", 1));
		host.run(1000);
		PrefStore profile = new PrefStore("uprf", host.app);
		assertEquals(42L, profile.getLong("uiprf1", 0));
		assertEquals(7L, profile.getLong("uiprf2", 0));
		PrefStore shared = new PrefStore("shared", host.app);
		assertEquals(5, shared.getInt("k1", 0));
		assertEquals("five", shared.getAll().get("k2"));
		assertEquals(5L, shared.getLong("k3", 0));
		assertTrue(shared.getBoolean("k4", false));
		assertEquals(5.5f, shared.getFloat("k5", 0), 0f);
		assertFalse(shared.getAll().containsKey("own"));
	}

	/** A crash in the UI service is reported and sends aab3; the agent counts them and stops a restart loop. */
	@Test
	public void crashesAreReportedAndStopARestartLoop() throws Exception {
		startApp();
		AppAgent agent = AppAgent.getInstance(host.app);
		android.content.ServiceConnection connection = (android.content.ServiceConnection) AndroidHost.field(agent, "connection");
		for (int restart = 0; restart < 4; restart++) {
			assertTrue((Boolean) AndroidHost.field(agent, "bound"));
			// The host set the default handler to null, so the handler called here is the SDK's.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + restart));
			host.run(100);
			// Each crash is followed by a disconnect; the first three rebinding, as the check at
			// the loop's top shows, and after the fourth the agent stays unbound.
			connection.onServiceDisconnected(new android.content.ComponentName(host.app, ZentaniaUIService.class));
		}
		assertTrue(ErrorReporter.reports.get(ErrorReporter.reports.size() - 1).contains("crash 3"));
		assertFalse((Boolean) AndroidHost.field(agent, "bound"));
	}

	/** Each mini app type comes back as the type of its flags, and the public W classes build on their bases. */
	@Test
	public void miniAppsComeBackAsTheTypeOfTheirFlags() throws Exception {
		Zentania zentania = Zentania.getInstance(host.app);
		Class<?>[] types = {ZentaniaPopOutMiniApp.class, ZentaniaNotificationMiniApp.class, ZentaniaPersistentMiniApp.class,
				BrowserMiniAppBase.class, ZentaniaMiniApp.class, ZentaniaHomeMiniApp.class};
		// Flags 1 to 6 each map to one type in the array; flags 5 stays the base class.
		for (int flags = 1; flags <= 6; flags++) {
			zentania.addMiniApp(new ZentaniaMiniApp(host.app, ZentaniaCalculator.class, flags));
		}
		host.run(1000);
		for (ZentaniaMiniApp app : zentania.getAllMiniApps()) {
			assertEquals(types[app.flags - 1], app.getClass());
		}
		ZentaniaMainUI bar = (ZentaniaMainUI) AndroidHost.field(host.service(ZentaniaUIService.class), "sidebar");
		// A session with another id but the same timestamp as the last is still added.
		MiniAppSession last = bar.getMiniApps().get(bar.getMiniApps().size() - 1);
		MiniAppSession sameTime = new MiniAppSession(host.app, last.info);
		sameTime.id = 99;
		sameTime.timestamp = last.timestamp;
		bar.addMiniApp(sameTime);
		assertTrue(bar.hasMiniApp(99));
		// The browser class sets flags 4, and the URL white list allows another package.
		assertEquals(4, new WZentaniaBrowserMiniApp(host.app, ZentaniaCalculator.class).flags);
		assertTrue(new WZentaniaURLWhiteList().allows("com.other.app"));
		assertNotNull(new WZentaniaSimpleButton(host.app));
	}
}
