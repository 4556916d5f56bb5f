/*
 * Keeps the app's mini app sessions and relays them as Messenger messages to a separate UI
 * service. That service sends back launch, remove, close and heartbeat messages. Sessions live in
 * the miniApps table and are persisted through MiniAppStore. A single instance binds to the
 * service, retries the bind, and rebinds after disconnects unless the crash failsafe trips.
 * Messages sent while no service Messenger exists are queued as PendingTask entries. When the
 * connection arrives they are replayed oldest first. Tap handling moves through beginTap,
 * sendTapResult and finishTap, gated by foregroundId, activeId and the session timestamp.
 */
package com.zentania.sdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

class AppAgent {
	/**
	 * Handed to the service as replyTo on every outgoing message, so its replies reach
	 * AgentHandler on the main looper.
	 */
	private final Messenger replyMessenger;
	private static final int MAX_CONNECT_RETRIES = 2;
	private static final int RETRY_DELAY_MS = 2000;
	private static final int RESTART_LOOP_LIMIT = 20;
	private static final int CRASH_FAILSAFE_LIMIT = 3;
	private static final long RESTART_WINDOW_MS = 15000;
	static final boolean DEBUG = false;

	private Context appContext;
	private WindowManager windowManager;
	/**
	 * Non-null only between onServiceConnected and a disconnect or unbind; sendToService queues
	 * messages while it is null.
	 */
	private Messenger serviceMessenger = null;
	private boolean lastNetworkState = false;
	/**
	 * True from a successful bind until the connection arrives or the binding is dropped;
	 * stopIfIdle and removeMiniApp will not stop the service while it is set.
	 */
	private boolean connectPending = false;
	private boolean bound = false;

	private MessageHandlerBase uiHandler;
	private Analytics logger;

	private Intent serviceIntent;
	private Intent pendingIntent;

	private final Object connectionLock = new Object();
	private final Object handlersLock = new Object();
	/**
	 * Uptime in milliseconds before which finishTap must not complete; 0 means no postponement is
	 * active.
	 */
	private long postponeUntil;

	private MiniAppStore store;
	private BroadcastReceiver receiver;

	/**
	 * Counts rebinds made by scheduleBindRetry; onServiceConnected resets it to 0.
	 */
	int connectAttempts = 0;
	/**
	 * Mini app launched by the service and still in front; 0 means none. activeId is the one whose
	 * tap is in progress.
	 */
	private long foregroundId = 0;
	private long activeId = 0;
	private long currentSessionId;
	/**
	 * Kept after removal so matchesSession can still accept tap calls carrying the removed
	 * session's timestamp.
	 */
	private MiniAppSession lastRemoved;

	/**
	 * Token for the delayed finishTap posts, so beginTap and finishTap can cancel them without
	 * touching other posts.
	 */
	private Object heartbeatToken = new Object();
	
	private int restartCount = 0;
	private int crashCount = 0;
	private long lastRestartTime = 0;
	private boolean lowMemory = false;
	
	private final Hashtable<Long, MiniAppSession> miniApps = new Hashtable<Long, MiniAppSession>();
	private final ArrayList<PendingTask> pendingTasks = new ArrayList<PendingTask>();
	private final TaskTimeComparator taskComparator = new TaskTimeComparator();
	private static AppAgent instance = null;
	private static final Object lock = new Object();
	private boolean supported = false;

	/**
	 * Deferred action ordered by time; flushPendingTasks runs these sorted oldest first.
	 */
	private class PendingTask {
		PendingTask(Runnable action, Date time) {
			this.action = action;
			this.time = time;
		}

		Runnable action;
		Date time;
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (connectionLock) {
				serviceMessenger = new Messenger(service);
				connectAttempts = 0;
			}
			connectPending = false;
			log("<90>" + className);
			if (!className.getPackageName().equals(appContext.getPackageName())) {
				if (AppUtils.checkServicePackage(appContext, className.getPackageName()) > 0) {
					log("<91>" + className.getPackageName());
					AppUtils.setRemoteService(appContext, true);
					sendReady();
				} else {
					queueRestores();
					flushPendingTasks();
					AppUtils.setRemoteService(appContext, false);
				}
			} else {
				queueRestores();
				flushPendingTasks();
			}
			if (miniApps.isEmpty()) {
				stopIfIdle();
			}
			AppUtils.logEvent(appContext, "UI Service Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			log("<92>");
			
			synchronized (connectionLock) {
				serviceMessenger = null;
			}
			if (!bound || checkRestartLoop()) {
				log("<93>");
				unbindUiService();
			} else {
				bindUiService();
			}
			closeAllMiniApps();
			AppUtils.logEvent(appContext, "UI Service Disconnected");
		}
	};

	/**
	 * Runs on the main looper. Handles service replies: 2 launches a mini app, 3 removes one
	 * without sending a hide back, 4 closes its UI, 403 logs a heartbeat.
	 */
	private class AgentHandler extends Handler {
		AgentHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 2:
				handleLaunch(message.getData());
				break;
			case 3:
				removeMiniApp(message.getData().getLong("com.zentania.sdk.p1"), false);
				break;
			case 4:
				closeMiniApp(message.getData().getLong("com.zentania.sdk.p1"));
				break;
			case 403:
				logHeartbeat();
				break;
			}
		}
	}

	/**
	 * Orders PendingTask entries by their Date so older messages are sent first.
	 */
	private class TaskTimeComparator implements Comparator {

		@Override
		public int compare(Object obj1, Object obj2) {
			return compareTasks((PendingTask) obj1, (PendingTask) obj2);
		}

		public int compareTasks(PendingTask task1, PendingTask task2) {
			return task1.time.compareTo(task2.time);
		}

	}

	/**
	 * Uses the application context, so the singleton does not hold on to an activity.
	 */
	private AppAgent(Context app, boolean clearCache, boolean restarting) {
		appContext = app.getApplicationContext();
		log("<86>");
		replyMessenger = new Messenger(new AgentHandler(Looper.getMainLooper()));
		init(clearCache, restarting);
	}

	/**
	 * Stops any running service before restoring sessions; restoreMiniApps restarts it only when
	 * stored sessions exist. The receiver is registered before the restore, so crash and bind
	 * broadcasts are seen from the start.
	 */
	private void init(boolean clearCache, boolean restarting) {
		ErrorReporter.init(appContext, true);
		logger = Analytics.getInstance(appContext);
		serviceIntent = new Intent(appContext, ZentaniaAppService.class);
		uiHandler = new MessageHandlerBase(Looper.getMainLooper());
		supported = DeviceCheck.isSupported(appContext) || DeviceCheck.isAlternativeSupported(appContext);
		registerReceiver();
		appContext.stopService(serviceIntent);
		store = new MiniAppStore(appContext);
		restoreMiniApps(clearCache);
		if (restarting && !miniApps.isEmpty()) {
			logger.sendEvent("Fail", "User Restarted App Agent With Mini Apps");
			log("<87>" + miniApps.size() + "<88>");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		unbindUiService();
		try {
			if (receiver != null) {
				appContext.unregisterReceiver(receiver);
			}
			if (serviceIntent != null) {
				appContext.stopService(serviceIntent);
			}
		} catch (IllegalArgumentException ignored) {
		}
		log("<89>");
		super.finalize();
	}

	/**
	 * Creates the singleton under lock on first call; once it exists, later calls ignore
	 * clearCache and restarting.
	 */
	static AppAgent getInstance(Context context, boolean clearCache, boolean restarting) {
		synchronized (lock) {
			if (instance == null) {
				instance = new AppAgent(context, clearCache, restarting);
			}
		}
		return instance;
	}

	static AppAgent getInstance(Context context, boolean clearCache) {
		return getInstance(context, clearCache, false);
	}

	static AppAgent getInstance(Context context) {
		return getInstance(context, false);
	}

	/**
	 * Same as getInstance(context, clearCache), with the arguments in the other order.
	 */
	static AppAgent getInstance(boolean clearCache, Context context) {
		return getInstance(context, clearCache);
	}
	
	/**
	 * Called on each service disconnect. A call within 15000 ms of the previous one raises
	 * restartCount; otherwise the counters restart at 1 and crashCount and lowMemory clear. For
	 * example, disconnects at 0, 5 and 10 seconds give counts 1, 2, 3, and the 20th in a row logs
	 * an event and resets to 0. Returns true only when exactly 3 crash broadcasts have arrived
	 * inside the current window, and clears them.
	 */
	private boolean checkRestartLoop() {
		boolean isLoopingFatally = false;
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastRestartTime < RESTART_WINDOW_MS) {
			restartCount++;
		} else {
			restartCount = 1;
			crashCount = 0;
			lowMemory = false;
		}
		if (restartCount == RESTART_LOOP_LIMIT) {
			log("<94>");
			logger.sendEventWithLabel("Fail", "UI Agent Keeps Restarting", "Is low on memory = " + lowMemory);
			restartCount = 0;
		}
		if (crashCount == CRASH_FAILSAFE_LIMIT) {
			logger.sendEventWithLabel("Fail", "UI Agent Crash Restart Failsafe", "Is low on memory = " + lowMemory);
			crashCount = 0;
			isLoopingFatally = true;
		}
		lastRestartTime = currentTime;
		return isLoopingFatally;
	}
	
	/**
	 * Only recorded in the failure events sent by checkRestartLoop; checkRestartLoop clears it
	 * when a new restart window begins.
	 */
	void markLowMemory() {
		log("<95>");
		lowMemory = true;
	}

	/**
	 * Binds to the action in the package from AppUtils.getUiServicePackage, passing the SDK
	 * version and this app's package. A successful bind schedules a check 2000 ms later; a failed
	 * one is passed to AppUtils.handleBindFailure.
	 */
	private void bindUiService() {
		Intent intent = new Intent("com.zentania.sdk.BIND_UI_SERVICE").setPackage(AppUtils.getUiServicePackage(appContext));
		intent.putExtra("com.zentania.sdk.p27", ZentaniaSDKInfo.ZENTANIA_SDK_VERSION);
		intent.putExtra("com.zentania.sdk.p4", appContext.getPackageName());
		bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if (bound) {
			scheduleBindRetry();
			if (serviceMessenger == null) {
				connectPending = true;
			}
			log("<96>");
		} else {
			log("<97>");
			String uiServicePackage = AppUtils.getUiServicePackage(appContext);
			AppUtils.handleBindFailure(appContext, uiServicePackage, true);
		}
	}

	/**
	 * Unbinds only if bound, but always clears the messenger and the bound and pending flags, so
	 * it is safe to call twice.
	 */
	private void unbindUiService() {
		if (bound) {
			appContext.unbindService(connection);
		}
		synchronized (connectionLock) {
			serviceMessenger = null;
		}
		bound = false;
		connectPending = false;
		log("<98>");
	}

	/**
	 * Each bind schedules one check. If still bound without a connection, it rebinds up to 2
	 * times, then unbinds. For example, from 0 attempts: rebind at 2 s (1), again at 4 s (2),
	 * unbind at 6 s.
	 */
	private void scheduleBindRetry() {
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				synchronized (connectionLock) {
					if (bound && serviceMessenger == null
							&& connectAttempts < MAX_CONNECT_RETRIES) {
						connectAttempts++;
						log("<99>" + connectAttempts + "<100>");
						bindUiService();
					} else if (connectAttempts == MAX_CONNECT_RETRIES && bound
							&& serviceMessenger == null) {
						log("<101>" + MAX_CONNECT_RETRIES + "<102>");
						unbindUiService();
					}
				}
				return;
			}
		}, RETRY_DELAY_MS);
	}

	/**
	 * Ignored for unknown ids; the timestamp is what matchesSession compares tap calls against.
	 */
	void setAppTimestamp(long appId, long sessionTimestamp) {
		MiniAppSession session = miniApps.get(appId);
		if (session != null) {
			session.sessionTimestamp = sessionTimestamp;
		}
	}

	/**
	 * Assigns a fresh id and starts the service. It then stores the session keyed by session.id
	 * and marks the start and update as pending, so the service sees both flags on the first
	 * message. Finally it sends the start and persists the session.
	 */
	long addMiniApp(ZentaniaMiniApp app) {
		app.appId = generateId();
		log("<103>" + app.appId);
		appContext.startService(serviceIntent);
		MiniAppSession session = new MiniAppSession(appContext, app);
		session.createdAt = new Date();
		session.lastUpdated = new Date();
		synchronized (miniApps) {
			miniApps.put(session.id, session);
		}
		checkNetworkChange();
		session.startPending = true;
		session.updatePending = true;
		sendStart(session.info.appId);
		store.addSession(session);
		return app.appId;
	}

	/**
	 * Loops until the UUID hash is nonzero. Its binary string is then parsed as a long, which
	 * yields the unsigned 32-bit value, so ids are positive. For example, a hash of -1 becomes 32
	 * ones, which is 4294967295.
	 */
	private long generateId() {
		int id = 0;
		while (id == 0) {
			id = (UUID.randomUUID()).hashCode();
		}
		return Long.parseLong(Integer.toBinaryString(id), 2);
	}

	/**
	 * With clearCache, loads the cached sessions and empties the cache; otherwise loads the stored
	 * sessions. Each restored session gets a start message, and the service is started only if at
	 * least one was restored.
	 */
	private void restoreMiniApps(boolean clearCache) {
		ArrayList<MiniAppSession> storedApps;
		if (clearCache) {
			storedApps = store.loadCachedSessions();
			store.clearCache();
		} else {
			storedApps = store.loadSessions();
		}
		if (storedApps != null) {
			for (MiniAppSession session : storedApps) {
				synchronized (miniApps) {
					miniApps.put(session.id, session);
				}
				sendStart(session.id);
			}
			if (!storedApps.isEmpty()) {
				appContext.startService(serviceIntent);
			}
		}
	}

	/**
	 * Marks the session shown and sends message 1 stamped with lastUpdated. Unknown ids are
	 * ignored.
	 */
	private void sendStart(long id) {
		if (miniApps.containsKey(id)) {
			MiniAppSession session = miniApps.get(id);
			session.shown = true;
			sendToService(1, buildMiniAppBundle(id), session.lastUpdated);
		}
	}

	/**
	 * Caller must ensure the id is in miniApps. Optional fields are added only when non-null, so
	 * the service must treat their keys as possibly absent.
	 */
	private Bundle buildMiniAppBundle(long id) {
		MiniAppSession session = miniApps.get(id);
		Bundle startData = new Bundle();
		startData.putLong("com.zentania.sdk.p1", session.info.appId);
		startData.putString("com.zentania.sdk.p5", session.info.className);
		startData.putByteArray("com.zentania.sdk.p6", session.info.icon);
		startData.putInt("com.zentania.sdk.p7", session.info.bubbleBackgroundColor);
		startData.putSerializable("com.zentania.sdk.p8", session.lastUpdated);
		startData.putInt("com.zentania.sdk.p9", session.info.flags);
		startData.putInt("com.zentania.sdk.p10", session.info.notificationBadgeNumber);
		startData.putBoolean("com.zentania.sdk.p11", session.info.pinned);
		startData.putBoolean("com.zentania.sdk.p12", session.info.enabled);
		startData.putBoolean("com.zentania.sdk.p32", session.startPending);
		startData.putBoolean("com.zentania.sdk.p34", session.updatePending);
		if (session.info.contentTitle != null) {
			startData.putString("com.zentania.sdk.p13", session.info.contentTitle.toString());
		}
		if (session.info.contentText != null) {
			startData.putString("com.zentania.sdk.p14", session.info.contentText.toString());
		}
		if (session.info.notificationText != null) {
			startData.putString("com.zentania.sdk.p35", session.info.notificationText
					.toString());
		}
		if (session.info.when != null) {
			startData.putSerializable("com.zentania.sdk.p15", session.info.when);
		}
		if (session.info.extension != null) {
			startData.putInt("com.zentania.sdk.p16", session.info.extension.mode);
			startData.putStringArrayList("com.zentania.sdk.p17", session.info.extension.entries);
		}
		return startData;
	}

	/**
	 * Queues a start for every current session, stamped with its lastUpdated, so flushPendingTasks
	 * replays them in update order alongside other queued messages.
	 */
	private void queueRestores() {
		synchronized (miniApps) {
			if (miniApps.size() > 0) {
				for (final long key : miniApps.keySet()) {
					PendingTask task = new PendingTask(new Runnable() {
						public void run() {
							sendStart(key);
						}
					}, miniApps.get(key).lastUpdated);
					synchronized (pendingTasks) {
						pendingTasks.add(task);
					}
				}
			}
		}
	}

	/**
	 * Runs queued actions oldest first under the pendingTasks lock, then clears the list and sends
	 * the id list of every current session.
	 */
	private void flushPendingTasks() {
		synchronized (pendingTasks) {
			Collections.sort(pendingTasks, taskComparator);
			for (PendingTask task : pendingTasks) {
				task.action.run();
			}
			pendingTasks.clear();
		}
		sendMiniAppList();
	}

	/**
	 * Message 402 carries every current session id so the service can match its list against this
	 * app's.
	 */
	private void sendMiniAppList() {
		Bundle extras = new Bundle();
		long[] ids = new long[miniApps.keySet().size()];
		int index = 0;
		for (long id : miniApps.keySet()) {
			ids[index] = id;
			index++;
		}
		extras.putLongArray("com.zentania.sdk.p33", ids);
		sendToService(402, extras, new Date());
		log("<104>");
	}

	/**
	 * Handles a launch from the service. It makes the app foreground, clears any active tap and
	 * records the service's session id. If no WindowManager is attached yet, the intent is kept
	 * for attachWindowManager. If the activity is missing, the tap is completed at once by making
	 * the app active and calling finishTap.
	 */
	private void handleLaunch(Bundle data) {
		long id = data.getLong("com.zentania.sdk.p1");
		if (miniApps.containsKey(id)) {
			foregroundId = id;
			activeId = 0;
			currentSessionId = data.getLong("com.zentania.sdk.p26");
			MiniAppSession session = miniApps.get(id);
			Intent intent = new Intent(session.info.contentIntent);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtras(data);
			intent.putExtra("com.zentania.sdk.p1", id);
			intent.putExtra("com.zentania.sdk.p36", true);
			log("<105>" + id);
			if (windowManager != null) {
				try {
					appContext.startActivity(intent);
				} catch (ActivityNotFoundException ane) {
					ErrorReporter.report(appContext, ane);
					activeId = id;
					finishTap(id, session.sessionTimestamp);
				}
			} else {
				pendingIntent = intent;
			}
		}
	}

	/**
	 * Keeps the first WindowManager given and starts any launch intent that arrived before one was
	 * attached.
	 */
	synchronized void attachWindowManager(WindowManager wm) {
		log("<106>" + wm + "<23>");
		if (windowManager == null) {
			windowManager = wm;
		}
		if (pendingIntent != null) {
			log("<107>" + pendingIntent.getLongExtra("com.zentania.sdk.p1", -1));
			appContext.startActivity(pendingIntent);
			pendingIntent = null;
		}
	}

	synchronized WindowManager getWindowManager() {
		return windowManager;
	}

	/**
	 * Does nothing when windowManager is null; otherwise hands it to the action before running it.
	 */
	void runWithWindow(WindowManager windowManager, IdRunnable action) {
		if (windowManager != null) {
			action.windowManager = windowManager;
			action.run();
		}
	}

	/**
	 * userTriggered also logs the event and tells the service to hide the bubble; removal
	 * requested by the service skips that. When the last session goes and no bind is pending, the
	 * service is stopped.
	 */
	void removeMiniApp(long appId, boolean userTriggered) {
		log("<108>" + appId);
		if (miniApps.containsKey(appId)) {
			if (userTriggered) {
				logger.sendEventWithLabel("Developer", "Remove MiniApp", String.valueOf(miniApps.get(appId).info.flags));
				hideMiniApp(appId);
			}
			detachMiniApp(appId);
			if (miniApps.isEmpty() && !connectPending) {
				stopIfIdle();
			}
		}
	}

	/**
	 * Skips closing the UI only when another session is in the foreground and has the same
	 * className. The session is then kept as lastRemoved and dropped from the table and the store.
	 */
	private void detachMiniApp(long appId) {
		log("<109>" + appId);
		if (!miniApps.containsKey(foregroundId) || foregroundId == appId
				|| !miniApps.get(foregroundId).info.className.equals(miniApps.get(appId).info.className)) {
			closeMiniApp(appId);
		}
		lastRemoved = miniApps.get(appId);
		synchronized (miniApps) {
			miniApps.remove(appId);
		}
		store.removeSession(appId);
	}

	/**
	 * Sends hide message 3 only for a session currently shown, so a repeated hide sends nothing.
	 */
	void hideMiniApp(long appId) {
		log("<110>" + appId);
		if (miniApps.containsKey(appId) && miniApps.get(appId).shown) {
			synchronized (miniApps) {
				miniApps.get(appId).shown = false;
			}
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			sendToService(3, data, new Date());
		}
	}

	private boolean areAllHidden() {
		long id;
		for (Enumeration<Long> keys = miniApps.keys(); keys.hasMoreElements();) {
			id = keys.nextElement();
			if (miniApps.get(id).shown) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing while a bind is pending, so the service is never stopped under an incoming
	 * connection.
	 */
	private void stopIfIdle() {
		log("<111>");
		if (!connectPending) {
			appContext.stopService(serviceIntent);
			unbindUiService();
		}
	}

	/**
	 * Clears foregroundId if it was this app, then asks the app's registered handler to close with
	 * message 4.
	 */
	private void closeMiniApp(long appId) {
		if (miniApps.containsKey(appId)) {
			log("<112>" + appId);
			if (foregroundId == appId) {
				foregroundId = 0;
			}
			dispatchToHandler(appId, 4, null);
		}
	}

	private void closeAllMiniApps() {
		long id;
		for (Enumeration<Long> keys = miniApps.keys(); keys.hasMoreElements();) {
			id = keys.nextElement();
			closeMiniApp(id);
		}
	}

	boolean isForeground(long appId) {
		return foregroundId == appId;
	}

	boolean isCurrentSession(long sessionId) {
		return currentSessionId == sessionId;
	}

	/**
	 * Delivers to the handler registered for messageType on that session; data may be null.
	 * Sessions without such a handler only get a log entry.
	 */
	private void dispatchToHandler(long appId, int messageType, Bundle data) {
		if (miniApps.containsKey(appId)) {
			MiniAppSession session = miniApps.get(appId);
			if (session.handlers != null && session.handlers.containsKey(messageType)) {
				Message msg = session.handlers.get(messageType).obtainMessage(messageType);
				msg.setData(data);
				msg.sendToTarget();
			} else {
				log("<113>" + messageType + "<114>" + appId);
			}
		}
	}

	/**
	 * Throws NullPointerException for an unknown id.
	 */
	int getBadgeCount(long id) {
		return miniApps.get(id).info.notificationBadgeNumber;
	}

	/**
	 * The new data replaces the session info under the same id. postForeground sets updatePending
	 * and refreshes lastUpdated, which orders queued messages. Returns false for unknown ids.
	 */
	boolean updateMiniApp(long id, ZentaniaMiniApp newData, boolean postForeground) {
		if (miniApps.containsKey(id)) {
			MiniAppSession session = miniApps.get(id);
			newData.appId = id;
			session.updatePending = postForeground;
			if (postForeground) {
				session.lastUpdated = new Date();
			}
			session.info = newData;
			store.updateSession(session);
			sendUpdated(id);
			return true;
		}
		return false;
	}
	
	/**
	 * Like sendStart but sends update message 5.
	 */
	private void sendUpdated(long id) {
		if (miniApps.containsKey(id)) {
			MiniAppSession session = miniApps.get(id);
			session.shown = true;
			sendToService(5, buildMiniAppBundle(id),
					session.lastUpdated);
		}
	}

	/**
	 * Sends nothing when the device check failed. If unbound while sessions exist, it starts a
	 * bind. A successful send clears the session's start and update pending flags. Without a
	 * connection, every message but type 1 is queued under its time; starts need no queue because
	 * onServiceConnected re-issues one per session.
	 */
	private void sendToService(int type, Bundle data, final Date time) {
		log("<115>" + type + "<116>" + data.getLong("com.zentania.sdk.p1"));
		if (!supported) {
			log("<117>");
			return;
		}
		Message message = Message.obtain();
		message.what = type;
		message.replyTo = replyMessenger;

		String packageName = appContext.getPackageName();
		if (!TextUtils.isEmpty(packageName)) {
			data.putString("com.zentania.sdk.p4", packageName);
			message.setData(data);
			if (!bound && !miniApps.isEmpty()) {
				log("<118>");
				bindUiService();
			}
			try {
				if (serviceMessenger != null) {
					serviceMessenger.send(message);
					final long id = data.getLong("com.zentania.sdk.p1");
					log("<119>" + type + "<116>" + id);
					if (miniApps.get(id) != null) {
						miniApps.get(id).startPending = false;
						miniApps.get(id).updatePending = false;
					}
					if (type == 1 && id == 0) {
						log("<120>" + id);
						ErrorReporter.report(appContext, new RuntimeException("aim"));
					}
				} else if (type != 1) {
					log("<121>");
					Runnable action = new Runnable() {
						public void run() {
							sendToService(type, data, time);
						}
					};
					synchronized (pendingTasks) {
						pendingTasks.add(new PendingTask(action, time));
					}
				}
			} catch (RemoteException e) {
				logError(e);
			}
		} else {
			ErrorReporter.report(appContext, new RuntimeException("epn"));
		}
	}

	private boolean hasNetworkChanged() {
		return lastNetworkState != AppUtils.isNetworkConnected(appContext);
	}

	/**
	 * Calls handleNetworkState with the opposite of lastNetworkState when current connectivity
	 * differs from it.
	 */
	void checkNetworkChange() {
		if (hasNetworkChanged()) {
			handleNetworkState(!lastNetworkState);
		}
	}

	private void handleNetworkState(boolean newState) {
		logInfo("<122>");
	}

	/**
	 * Sends prepare message 101 only for a known session.
	 */
	void sendPrepare(long appId) {
		if (miniApps.containsKey(appId)) {
			log("<123>" + appId);
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			sendToService(101, data, new Date());
		}
	}

	/**
	 * Starts a tap only for the foreground app with a matching timestamp. It marks the session
	 * tapping and clears and persists a nonzero badge. It then sends 102 and cancels any postponed
	 * finishTap.
	 */
	void beginTap(long appId, long sessionTimestamp) {
		if (matchesSession(appId, sessionTimestamp) && foregroundId == appId) {
			log("<124>" + appId);
			activeId = appId;
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			data.putLong("com.zentania.sdk.p26", currentSessionId);
			synchronized (miniApps) {
				if (miniApps.containsKey(appId)) {
					miniApps.get(appId).tapping = true;
					if (miniApps.get(appId).info.notificationBadgeNumber != 0) {
						miniApps.get(appId).info.notificationBadgeNumber = 0;
						store.updateBadge(appId, 0);
					}
				}
			}
			sendToService(102, data, new Date());
			if (postponeUntil != 0) {
				log("<125>");
				uiHandler.removeAllPostsFromQueue(heartbeatToken);
				postponeUntil = 0;
			}
		} else {
			log("<126>" + appId + "<127>");
		}
	}

	/**
	 * Accepts the live session's timestamp, or the last removed session's timestamp regardless of
	 * its id, so a tap can finish after its app was removed.
	 */
	boolean matchesSession(long appId, long sessionTimestamp) {
		MiniAppSession validSession = miniApps.get(appId);
		if (validSession != null && validSession.sessionTimestamp == sessionTimestamp) {
			return true;
		} else if (lastRemoved != null && lastRemoved.sessionTimestamp == sessionTimestamp) {
			return true;
		}
		return false;
	}

	/**
	 * Reports the allow decision with message 104 only for the app whose tap is active.
	 */
	void sendTapResult(long appId, long sessionTimestamp, boolean allow) {
		if (matchesSession(appId, sessionTimestamp) && activeId == appId) {
			log("<128>" + allow + "<129>" + currentSessionId + "<130>" + appId + "<131>");
			Bundle data = new Bundle();
			data.putLong("com.zentania.sdk.p1", appId);
			data.putBoolean("com.zentania.sdk.p25", allow);
			data.putLong("com.zentania.sdk.p26", currentSessionId);
			sendToService(104, data, new Date());
		} else {
			log("<132>" + appId + "<133>" + allow + "<127>");
		}
	}

	/**
	 * Requires a matching session, an active tap for this app, and this app or none in the
	 * foreground. Before postponeUntil it reposts itself for that uptime and clears the deadline
	 * so the rerun completes. For example, a delay set at 50000 ms and a finish at 50400 ms reruns
	 * at 51000. Completion sends 103 and clears foreground and active ids.
	 */
	void finishTap(final long appId, final long sessionTimestamp) {
		log("<134>" + appId + "<135>" + activeId + "<136>" + foregroundId);
		if (matchesSession(appId, sessionTimestamp) && activeId == appId
				&& (foregroundId == appId || foregroundId == 0)) {
			if (postponeUntil != 0 && SystemClock.uptimeMillis() < postponeUntil) {
				uiHandler.removeAllPostsFromQueue(heartbeatToken);
				log("<137>");
				uiHandler.postAtTime(new Runnable() {
					public void run() {
						log("<138>");
						postponeUntil = 0;
						finishTap(appId, sessionTimestamp);
					}
				}, heartbeatToken, postponeUntil);
			} else {
				log("<139>" + appId + "<131>");
				Bundle data = new Bundle();
				data.putLong("com.zentania.sdk.p1", appId);
				data.putLong("com.zentania.sdk.p26", currentSessionId);
				synchronized (miniApps) {
					if (miniApps.containsKey(appId)) {
						miniApps.get(appId).tapping = false;
					}
				}
				sendToService(103, data, new Date());
				foregroundId = 0;
				activeId = 0;
			}
		} else {
			log("<139>" + appId + "<127>");
		}
	}

	/**
	 * Does nothing with no sessions. Otherwise it closes each UI, empties the table and tells the
	 * service with message 302. It then clears the store and stops the service unless a bind is
	 * pending.
	 */
	void removeAll() {
		log("<140>");
		logger.sendEvent("Developer", "Remove All MiniApps");
		if (miniApps.size() > 0) {
			long id;
			for (Enumeration<Long> keys = miniApps.keys(); keys.hasMoreElements();) {
				id = keys.nextElement();
				closeMiniApp(id);
			}
			synchronized (miniApps) {
				miniApps.clear();
			}
			sendRemoveAll();
			store.removeAllSessions();
			if (!connectPending) {
				stopIfIdle();
			}
		}
	}

	private void sendRemoveAll() {
		Bundle data = new Bundle();
		data.putString("com.zentania.sdk.p4", appContext.getPackageName());
		sendToService(302, data, new Date());
	}

	/**
	 * Builds the list under the miniApps lock, so it is a consistent snapshot.
	 */
	ArrayList<ZentaniaMiniApp> getMiniApps() {
		ArrayList<ZentaniaMiniApp> result = new ArrayList<ZentaniaMiniApp>();
		synchronized (miniApps) {
			for (Enumeration<Long> keys = miniApps.keys(); keys.hasMoreElements();) {
				result.add(createMiniApp(keys.nextElement()));
			}
		}
		return result;
	}

	/**
	 * Chooses the subclass from info.flags: 1 pop-out, 2 notification, 3 persistent, 4 browser, 6
	 * home, anything else the base class. Returns null for unknown ids.
	 */
	ZentaniaMiniApp createMiniApp(long id) {
		if (miniApps.containsKey(id)) {
			synchronized (miniApps) {
				switch (miniApps.get(id).info.flags) {
				case 2:
					return new ZentaniaNotificationMiniApp(miniApps.get(id).info);
				case 3:
					return new ZentaniaPersistentMiniApp(miniApps.get(id).info);
				case 4:
					return new BrowserMiniAppBase(miniApps.get(id).info);
				case 6:
					return new ZentaniaHomeMiniApp(miniApps.get(id).info);
				case 1:
					return new ZentaniaPopOutMiniApp(miniApps.get(id).info);
				default:
					return new ZentaniaMiniApp(miniApps.get(id).info);
				}
			}
		}
		return null;
	}

	void sendReady() {
		sendToService(501, new Bundle(), new Date());
	}

	/**
	 * Creates the session's handler table on first use and keeps one handler per message type,
	 * replacing any earlier one.
	 */
	void registerHandler(long ownerId, int messageType, Handler handler) {
		if (miniApps.containsKey(ownerId)) {
			MiniAppSession session = miniApps.get(ownerId);
			synchronized (handlersLock) {
				if (session.handlers == null) {
					session.handlers = new Hashtable<Integer, Handler>();
				}
				session.handlers.remove(messageType);
				session.handlers.put(messageType, handler);
			}
		}
	}

	void unregisterHandlers(long ownerId) {
		if (miniApps.containsKey(ownerId)) {
			MiniAppSession session = miniApps.get(ownerId);
			if (session.handlers != null) {
				synchronized (handlersLock) {
					session.handlers.clear();
				}
			}
		}
	}

	/**
	 * False when the id is unknown or no handler was ever registered.
	 */
	boolean hasHandlers(long appId) {
		if (miniApps.containsKey(appId)) {
			MiniAppSession session = miniApps.get(appId);
			if (session.handlers != null) {
				boolean allSet = true;
				for (Enumeration<Handler> handlers = session.handlers.elements(); handlers
						.hasMoreElements();) {
					if (handlers.nextElement() == null) {
						allSet = false;
					}
				}
				return allSet;
			}
		}
		return false;
	}

	/**
	 * aab1 rebinds only if some session is shown; aab2 unbinds; aab3 counts a crash for
	 * checkRestartLoop's failsafe.
	 */
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.zentania.sdk.aab1")) {
					log("<141>");
					if (hasActiveMiniApp()) {
						bindUiService();
					}
				} else if (intent.getAction().equals("com.zentania.sdk.aab2")) {
					log("<142>");
					unbindUiService();
				} else if (intent.getAction().equals("com.zentania.sdk.aab3")) {
					log("<143>");
					crashCount++;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zentania.sdk.aab1");
		filter.addAction("com.zentania.sdk.aab2");
		filter.addAction("com.zentania.sdk.aab3");
		appContext.registerReceiver(receiver, filter);
	}

	private boolean hasActiveMiniApp() {
		synchronized (miniApps) {
			for (MiniAppSession session : miniApps.values()) {
				if (session.shown) {
					return true;
				}
			}
		}
		return false;
	}

	private void logHeartbeat() {
		log("<144>");
		logger.sendEvent("Zentania", "App Agent Heartbeat");
	}

	/**
	 * Postpones completion of the current tap until 1000 ms of uptime from now; finishTap honours
	 * this.
	 */
	void delayTap() {
		postponeUntil = SystemClock.uptimeMillis() + 1000;
	}

	long getActiveId() {
		return activeId;
	}

	void log(String message) {
		AppUtils.logDebug("<145>", message);
	}

	static void logInfo(String message) {
		AppUtils.logInfo("<145>", message);
	}

	static void logError(Exception e) {
		AppUtils.logError("<145>", e);
	}
}
