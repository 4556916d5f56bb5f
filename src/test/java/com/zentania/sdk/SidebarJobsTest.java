package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bugsense.trace.BugSenseHandler;
import com.evveza.calculator.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SidebarJobsTest {
	private AndroidHost host;

	@Before
	public void start() throws Exception {
		host = new AndroidHost();
	}

	/** J1: the first start adds the calculator and binds the UI service; the second removes it. */
	@Test
	public void launchTogglesTheFloatingCalculator() throws Exception {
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
		assertEquals("BUGSENSE_API_KEY", BugSenseHandler.getSessionKey());

		host.launch(LaunchActivity.class);
		host.run(1000);
		assertTrue(Zentania.getInstance(host.app).getAllMiniApps().isEmpty());
		assertNull(host.service(ZentaniaUIService.class));
	}
}
