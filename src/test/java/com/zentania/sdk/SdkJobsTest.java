package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.evveza.calculator.ZentaniaCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SdkJobsTest {
	private AndroidHost host;
	private ZentaniaUIService service;
	private ZentaniaMainUI sidebar;

	@Before
	public void start() throws Exception {
		host = new AndroidHost();
	}

	private void startApp() throws Exception {
		service = (ZentaniaUIService) host.startApp();
		sidebar = (ZentaniaMainUI) AndroidHost.field(service, "sidebar");
	}

	private void openSidebar() throws Exception {
		startApp();
		host.tap((View) AndroidHost.field(sidebar, "bubbleTouchView"));
	}

	private Intent action(String type) {
		return new Intent("com.zentania.sdk.ZENTANIA_ACTION").putExtra("com.zentania.sdk.p28", "com.zentania.sdk." + type)
				.putExtra("com.zentania.sdk.p4", "com.other.app");
	}

	private List<Intent> sent(String type) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (("com.zentania.sdk." + type).equals(intent.getStringExtra("com.zentania.sdk.p28"))) {
				found.add(intent);
			}
		}
		return found;
	}

	/** J8: the menu's Settings button shows the switch; turning it off disables the sidebar and stops the UI service. */
	@Test
	public void settingsSwitchTurnsTheSidebarOff() throws Exception {
		openSidebar();
		View menuButton = (View) AndroidHost.field(sidebar, "menuButton");
		long now = SystemClock.uptimeMillis();
		menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		host.run(1000);
		((LinearLayout) AndroidHost.field(sidebar, "altMenuView")).getChildAt(0).performClick();
		host.run(1000);
		assertTrue(sidebar.isSettingsShown());
		Switch sidebarSwitch = (Switch) ((LinearLayout) AndroidHost.field(sidebar, "settingsView")).getChildAt(1);
		assertTrue(sidebarSwitch.isChecked());
		sidebarSwitch.setChecked(false);
		host.run(1000);
		assertFalse(AppUtils.isEnabled(host.app));
		assertNull(host.service(ZentaniaUIService.class));
		assertTrue((Boolean) AndroidHost.field(service, "terminated"));
	}

	/** J9: an address typed on the Search screen opens in the browser and closes the sidebar. */
	@Test
	public void searchOpensTheAddressInTheBrowser() throws Exception {
		openSidebar();
		new ZentaniaMainUI.MiniAppSelectListener[] {(ZentaniaMainUI.MiniAppSelectListener) AndroidHost.field(sidebar, "miniAppSelectListener")}[0].onMiniAppSelected(-1);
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

	/** J12: after a reboot the receiver makes the agent again, which restores the stored mini app, and the bubble comes back. */
	@Test
	public void bootRestoresTheStoredMiniApp() throws Exception {
		startApp();
		long id = Zentania.getInstance(host.app).getAllMiniApps().get(0).getAppId();
		java.lang.reflect.Method unbind = AppAgent.class.getDeclaredMethod("unbindUiService");
		unbind.setAccessible(true);
		unbind.invoke(AppAgent.getInstance(host.app));
		host.run(1000);
		assertNull(host.service(ZentaniaUIService.class));

		host = new AndroidHost();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.run(2000);
		ZentaniaUIService restarted = host.service(ZentaniaUIService.class);
		assertNotNull(restarted);
		assertNotSame(service, restarted);
		assertEquals(id, Zentania.getInstance(host.app).getAllMiniApps().get(0).getAppId());
		assertTrue(((ZentaniaMainUI) AndroidHost.field(restarted, "sidebar")).hasMiniApp(id));
	}

	/** J13: toggle, refresh, profile update and set value, and the SDK's own senders of them. */
	@Test
	public void broadcastsBetweenSdkAppsAreHandledAndSent() throws Exception {
		startApp();
		assertEquals(1, sent("trb4").size());
		assertEquals("com.evveza.calculator", sent("trb4").get(0).getStringExtra("com.zentania.sdk.p4"));
		host.run(11000);
		assertEquals(1, sent("trb3").size());

		host.app.sendBroadcast(action("trb1").putExtra("com.zentania.sdk.p29", false));
		host.run(1000);
		assertFalse(AppUtils.isEnabled(host.app));
		assertNull(host.service(ZentaniaUIService.class));
		host.app.sendBroadcast(action("trb1").putExtra("com.zentania.sdk.p29", true));
		host.run(1000);
		assertTrue(AppUtils.isEnabled(host.app));
		assertEquals(1, sent("trb2").size());

		host.app.sendBroadcast(action("trb3").putExtra("com.zentania.sdk.p30", 42L).putExtra("com.zentania.sdk.p31", 7L));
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

	/** J15: a crash in the UI service is reported and sends aab3; the agent counts them and stops a restart loop. */
	@Test
	public void crashesAreReportedAndStopARestartLoop() throws Exception {
		startApp();
		AppAgent agent = AppAgent.getInstance(host.app);
		android.content.ServiceConnection connection = (android.content.ServiceConnection) AndroidHost.field(agent, "connection");
		for (int restart = 0; restart < 4; restart++) {
			assertTrue((Boolean) AndroidHost.field(agent, "bound"));
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + restart));
			host.run(100);
			connection.onServiceDisconnected(new android.content.ComponentName(host.app, ZentaniaUIService.class));
		}
		assertTrue(ErrorReporter.reports.get(ErrorReporter.reports.size() - 1).contains("crash 3"));
		assertFalse((Boolean) AndroidHost.field(agent, "bound"));
	}

	/** J16: each mini app type comes back as the type of its flags, and the public W classes build on their bases. */
	@Test
	public void miniAppsComeBackAsTheTypeOfTheirFlags() throws Exception {
		Zentania zentania = Zentania.getInstance(host.app);
		Class<?>[] types = {ZentaniaPopOutMiniApp.class, ZentaniaNotificationMiniApp.class, ZentaniaPersistentMiniApp.class,
				BrowserMiniAppBase.class, ZentaniaMiniApp.class, ZentaniaHomeMiniApp.class};
		for (int flags = 1; flags <= 6; flags++) {
			zentania.addMiniApp(new ZentaniaMiniApp(host.app, ZentaniaCalculator.class, flags));
		}
		host.run(1000);
		for (ZentaniaMiniApp app : zentania.getAllMiniApps()) {
			assertEquals(types[app.flags - 1], app.getClass());
		}
		assertEquals(4, new WZentaniaBrowserMiniApp(host.app, ZentaniaCalculator.class).flags);
		assertTrue(new WZentaniaURLWhiteList().allows("com.other.app"));
		assertNotNull(new WZentaniaSimpleButton(host.app));
	}
}
