/*
 * Unit tests for the SDK rules the larger tests rest on: keyed and cancellable posts on
 * MessageHandlerBase, version ranking against this SDK's own version, the application filters, the
 * mini app store's save, load and cache, and the package check in ZentaniaReceiver. The tests
 * build their objects directly and run the main looper by hand; only the receiver test uses
 * AndroidHost, to clear the singletons first.
 */
package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evveza.calculator.ZentaniaCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Each run appends its name to the shared list, so the list shows which posts ran and in what
	 * order.
	 */
	private static Runnable record(final List<String> runs, final String name) {
		return new Runnable() {
			@Override
			public void run() {
				runs.add(name);
			}
		};
	}

	@Test
	public void keyedPostsRunOnceAndAreReplacedOrCancelled() {
		MessageHandlerBase handler = new MessageHandlerBase(Looper.getMainLooper());
		List<String> runs = new ArrayList<String>();
		// A second postOnce with a key that is still queued is dropped, so "kept out" never runs.
		handler.postOnce(record(runs, "first"), 100, "key");
		handler.postOnce(record(runs, "kept out"), 100, "key");
		// clearAndPost removes the queued post with the same key before posting, so only
		// "replaced" is left.
		handler.clearAndPost(record(runs, "replacing"), 100, "other");
		handler.clearAndPost(record(runs, "replaced"), 100, "other");
		handler.postOnce(record(runs, "cancelled"), 100, "gone");
		handler.removeAllPostsFromQueue("gone");
		// 200 ms passes both 100 ms delays, so every post still queued runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList("first", "replaced"), runs);

		// clearAll drops the shared instance's queued post, and a post on that instance afterwards
		// does not run either: the list keeps its 2 entries, and getInstance then returns a new
		// instance.
		MessageHandlerBase shared = MessageHandlerBase.getInstance();
		shared.postOnce(record(runs, "after finish"), 0, "key");
		MessageHandlerBase.clearAll();
		shared.postOnce(record(runs, "after finish"), 0, "key");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, runs.size());
		assertFalse(shared == MessageHandlerBase.getInstance());
	}

	@Test
	public void sdkVersionsRankAgainstThisOne() {
		assertEquals(0, AppUtils.rankOf("0.9.4.163"));
		assertTrue(AppUtils.rankOf("0.9.4.100") < 0);
		assertTrue(AppUtils.rankOf("0.9.5") > 0);
		assertTrue(AppUtils.rankOf((String) null) < 0);
		assertTrue(AppUtils.rankOf("unknown") < 0);
		// The app's own package ranks 0, and a package that is not installed ranks below.
		assertEquals(0, AppUtils.rankOf(RuntimeEnvironment.getApplication(), "com.evveza.calculator"));
		assertTrue(AppUtils.rankOf(RuntimeEnvironment.getApplication(), "com.not.installed") < 0);
	}

	@Test
	public void filtersDecideForTheAppInTheForeground() {
		DefaultFilter white = new ZentaniaApplicationFilterList.WhiteList();
		DefaultFilter black = new ZentaniaApplicationFilterList.BlackList();
		white.entries.add("com.listed");
		black.entries.add("com.listed");
		// The base filter allows a null package name.
		assertTrue(new DefaultFilter().allows(null));
		assertTrue(white.allows("com.listed"));
		assertFalse(white.allows("com.other"));
		assertFalse(black.allows("com.listed"));
		assertTrue(black.allows("com.other"));
		DefaultFilter received = new ListMatchFilter();
		// A filter whose entries are null, as a received one may be, allows nothing.
		received.entries = null;
		assertFalse(received.allows("com.listed"));
		// The subclasses overwrite the mode in their constructors: WhiteList 1 and BlackList 2,
		// while ExcludeListFilter keeps 3 and ListMatchFilter 4.
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(white.mode, black.mode, new ExcludeListFilter().mode, received.mode));
	}

	@Test
	public void storeKeepsTheMiniAppAndClearsBadgesFromItsCache() {
		// This constructor always gives flags 3, checked after the load below.
		ZentaniaPersistentMiniApp app = new ZentaniaPersistentMiniApp(RuntimeEnvironment.getApplication(), ZentaniaCalculator.class);
		app.appId = 7;
		app.icon = new byte[] {1, 2, 3};
		app.notificationBadgeNumber = 4;
		app.extension = new ZentaniaApplicationFilterList.BlackList();
		app.extension.entries.add("com.listed");
		MiniAppSession session = new MiniAppSession(RuntimeEnvironment.getApplication(), app);
		session.createdAt = new Date(1000);
		session.lastUpdated = new Date(2000);
		MiniAppStore store = new MiniAppStore(RuntimeEnvironment.getApplication());
		store.addSession(session);

		// A new store loads from storage, so the values come back from what addSession saved, not
		// from memory.
		MiniAppSession loaded = new MiniAppStore(RuntimeEnvironment.getApplication()).loadSessions().get(0);
		assertEquals(7, loaded.id);
		assertEquals(3, loaded.info.flags);
		assertEquals(ZentaniaCalculator.class.getName(), loaded.info.getContentIntent().getComponent().getClassName());
		assertTrue(Arrays.equals(app.icon, loaded.info.icon));
		assertEquals(ZentaniaApplicationFilterList.BlackList.class, loaded.info.extension.getClass());
		assertEquals(app.extension.entries, loaded.info.extension.entries);
		assertEquals(4, loaded.info.notificationBadgeNumber);
		// clearCache keeps the session but resets the cached badge number to 0.
		store.clearCache();
		assertEquals(0, store.loadCachedSessions().get(0).info.notificationBadgeNumber);
		store.removeSession(7);
		assertTrue(store.loadSessions().isEmpty());
	}

	@Test
	public void receiverMakesTheAgentOnlyForItsOwnPackage() throws Exception {
		// The host clears AppAgent.instance, so the null check below starts from no agent.
		AndroidHost host = new AndroidHost();
		ZentaniaReceiver receiver = new ZentaniaReceiver();
		// A replaced package that is not the app's, and an action with no extras, create no agent.
		receiver.onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		receiver.onReceive(host.app, new Intent("com.zentania.sdk.ZENTANIA_ACTION"));
		java.lang.reflect.Field instance = AppAgent.class.getDeclaredField("instance");
		instance.setAccessible(true);
		assertNull(instance.get(null));
		// Only the app's own package, com.evveza.calculator, makes the receiver create the agent.
		receiver.onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.evveza.calculator")));
		assertNotNull(instance.get(null));
	}
}
