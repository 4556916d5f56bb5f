/*
 * Runs the sidebar overlay that shows mini apps registered by client apps, and talks to those
 * clients over Messengers. Client messages reach MessageHandler and then dispatchMessage. The
 * first accepted message calls initialize(). Each message code is then routed to a register,
 * update, remove, reply or cancel handler. Those handlers keep two tables in step with the sidebar
 * view: allItems holds every known item and activeItems holds the items being shown. Selection
 * fields and request numbers pair launches with client replies, so the sidebar opens and closes in
 * order. A handler loop keeps pushing a service-restart alarm forward until shutdown() tears
 * everything down.
 */
package com.zentania.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Service hosting the Zentania sidebar UI. Clients bind to it and send commands through the
 * {@link Messenger} returned by {@link #resolveBinder(Intent)}.
 */
@SuppressWarnings({
        "FieldCanBeLocal"
})
public final class ZentaniaUIService extends Service {

    /**
     * True once onCreate has run, false otherwise
     */
    private static boolean created;

    /**
     * True if initialization has completed successfully, false otherwise
     */
    private static boolean initialized;

    /**
     * True once the service has shut down, false otherwise
     */
    private static boolean terminated;

    // Serializes resolveBinder and onCreate, which both read and write the static lifecycle flags.
    private static final Object LOCK = new Object();

    static final boolean DEBUG = false;

    // Boolean extra set on the alarm PendingIntent's intent. onStartCommand treats an intent
    // carrying it, or a null intent, as a keep-alive restart instead of a normal start.
    private static final String EXTRA_ALARM = "iap";

    // Time closeSidebarInternal waits for a client to confirm deactivation before it closes the
    // sidebar anyway.
    private static final int FAILSAFE_DELAY_MS = 5000;
    // 10000 ms. It is how far ahead setAlarm schedules the restart alarm, and also the delay
    // before broadcastSelection sends its broadcast.
    private static final int TICK_DELAY_MS = FAILSAFE_DELAY_MS * 2;

    private static final int NOTIFICATION_ID = 7546613;
    // Null before initialize() and after shutdown(). Many methods call it without a null check, so
    // they may only run after initialization.
    private ZentaniaMainUI sidebar;
    private AlarmManager alarmManager;
    // Restarts this service with EXTRA_ALARM set. It is created once in initialize(), and setAlarm
    // and cancelAlarm both need it to be non-null.
    private PendingIntent alarmIntent;
    private Context appContext;
    // Keys are package names of clients that registered items, each stored with itself as the
    // value. restorePackages walks these keys.
    private PrefStore cachePrefs;
    // Holds "uiprf1" (last selected persistent item id), "uiprf2" (newest item timestamp in
    // millis, also sent by broadcastSelection) and "uiprf5" (hint shown once).
    private PrefStore uiPrefs;
    private ForegroundTracker foregroundTracker;
    @SuppressWarnings("FieldCanBeLocal")
    private ConnectivityChecker connectivity;
    // Main-looper handler. Besides plain posts it supports token-keyed posts that can be replaced
    // or removed as a group; the failsafe, publish and alarm tokens below rely on this.
    private MessageHandlerBase handler;
    @SuppressWarnings("FieldCanBeLocal")
    private BroadcastReceiver packageReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private BroadcastReceiver screenReceiver;
    // Token for the delayed failsafe close. onItemCancel removes it once the client confirms.
    private final Object failsafeToken = new Object();
    // The binder handed to clients. MessageHandler is built by this field initializer, so it runs
    // on the looper of the thread that constructs the service.
    Messenger serviceMessenger = new Messenger(new MessageHandler());
    // Token for the delayed selection broadcast, so a newer broadcast replaces one that has not
    // run yet.
    private final Object publishToken = new Object();
    // Id of the current item. 0 means nothing is selected, which is why registerEntry rejects id
    // 0.
    private long selectedId = 0;
    // Loaded from "uiprf1" at initialization. addItem and isAutoOpenCandidate use it to restore
    // the item the user had open before.
    private long lastOpenedId = 0;
    // Item to return to after a non-persistent item, such as a built-in screen, was shown. Back on
    // a pinned item and closeSidebarInternal both read it.
    private long previousId = 0;
    // Incremented for every launch. Replies and cancels carry the number back, and only the latest
    // number is acted on.
    private long requestCounter = 0;
    // Request number whose reply showed content. While it is nonzero, closing the sidebar waits
    // for the matching cancel before closing.
    private long pendingFocusId = 0;
    // True until the user opens the sidebar or an item newer than lastSeenDate becomes ready; see
    // isAutoOpenCandidate.
    private boolean firstLaunch = true;
    // Set once the last-opened item has been re-added during first launch. Items arriving after
    // that are not auto-selected.
    private boolean autoOpenPending = false;
    @SuppressWarnings({
            "FieldCanBeLocal",
            "UnusedDeclaration"
    })
    private Date lastSeenDate = null;

    // Items currently shown in the sidebar: ready client items plus built-ins. It is a subset of
    // allItems by id.
    private final Hashtable<Long,MiniAppSession> activeItems = new Hashtable<Long,MiniAppSession>();
    // Every known item, including client items the foreground tracker has not yet reported ready.
    private final Hashtable<Long,MiniAppSession> allItems = new Hashtable<Long,MiniAppSession>();
    // Reply messenger for each client package, added by message 402 only while the package has
    // items, and dropped when its last item is removed.
    private final Hashtable<String,Messenger> clientMessengers = new Hashtable<String,Messenger>();
    // Set when onCreate runs while the static flag says an instance already exists. onBind then
    // returns no binder.
    @SuppressWarnings("FieldCanBeLocal")
    private boolean duplicateStart = false;
    // Set by disableAndStop. It makes dispatchMessage drop every later message and makes onDestroy
    // clear the stored preferences.
    private boolean exiting = false;
    // Time the user last opened the sidebar. A non-null value ends firstLaunch the next time an
    // item becomes ready.
    private Date sidebarOpenedAt = null;
    // Messages whose send failed with DeadObjectException. registerClient resends them when their
    // package registers again, and isRemovalPending scans them.
    private final ArrayList<Message> pendingMessages = new ArrayList<Message>();
    // Whether the search item has been added. releaseItems resets it so the search item is added
    // again later.
    private boolean searchAdded = false;
    // Set by onInitialLayout. refreshUi does nothing until the sidebar has laid out.
    private boolean sidebarReady = false;
    // True after showSideTab, peekSideTab or a hint has been requested. acquireOverlay and
    // releaseOverlay check it so each sidebar call happens once per change.
    private boolean overlayHidden = false;
    private boolean sidebarOpen = false;
    // True while the sidebar menu is shown. Back and item selection close the menu first.
    private boolean sidebarFrozen = false;
    private boolean screenOn = true;
    Analytics analytics;
    // Last value reported by onFullScreenChanged. shouldAutoOpen only shows the tab in full screen
    // when online.
    private boolean fullScreen;
    // Token for the 4-second loop in scheduleAlarmTick, so cancelAlarm can stop that loop.
    private final Object alarmToken = new Object();

    // <editor-fold defaultstate="collapsed" desc="lifecycle">

    @Override
    public IBinder onBind(Intent intent) {
        // A second instance, flagged in onCreate, returns no binder, so clients stay bound to the
        // first one.
        log("<232>");
        return !duplicateStart? resolveBinder(intent) : null;
    }

    @Override
    public void onRebind(Intent intent) {
        // Repeats the package check and first-bind restore from resolveBinder. The returned binder
        // is not needed here.
        log("<233>");
        resolveBinder(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("<234>");
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    // Checks who is binding, then returns the messenger binder in both branches. A caller from
    // another package whose SDK version string ranks below zero disables the component. Otherwise,
    // before the first initialization, cached client packages are restored and the cache is
    // cleared. Clients that register again re-add themselves through savePackage in registerEntry.
    private IBinder resolveBinder(Intent intent) {
        synchronized (LOCK) {
            try{
                String sdkVersion = intent.getStringExtra("com.zentania.sdk.p27");
                String packageName = intent.getStringExtra("com.zentania.sdk.p4");
                log("<235>" + packageName);
                // Disabling needs both conditions: a package other than this app, and a negative
                // rank. The app's own package never disables here.
                if(!TextUtils.equals(packageName, appContext.getPackageName()) && AppUtils.rankOf(sdkVersion) < 0){
                    // The package extra is read again only for the log line.
                    log("<236>" + intent.getStringExtra("com.zentania.sdk.p4"));
                    AppUtils.setEnabled(appContext, false);
                }else{
                    if(!initialized){
                        restorePackages();
                        clearCache();
                    }
                }
                return serviceMessenger.getBinder();
            }catch(Exception e){
                logException("<237>", e);
                // Any failure, including a missing appContext before onCreate, is logged and
                // rethrown, so binding fails instead of returning a half-set-up service.
                throw new RuntimeException("Error initializing UI Service", e);
            }
        }
    }

    @Override
    public void onCreate() {
        // created is static, so it stays true across instances in the same process until onDestroy
        // clears it.
        synchronized(LOCK){
            if (!created) {
                super.onCreate();
                log("<238>");
                created = true;
                appContext = getApplicationContext();
                // The handler is created here, before any message arrives, so the error callback
                // below can cancel the alarm loop. initialize() only creates one if this did not.
                handler = new MessageHandlerBase(Looper.getMainLooper());
                //initialize error reporter
                ErrorReporter.init(appContext, false, new Runnable() {
                    @Override
                    public void run() {
                        Intent broadcast = new Intent("com.zentania.sdk.aab3");
                        appContext.sendBroadcast(broadcast);
                        cancelAlarm();
                    }
                });
                duplicateStart = false;
            } else {
                log("<239>");
                duplicateStart = true;
            }
        }
    }

    // Called lazily from dispatchMessage for the first accepted message, and again after
    // shutdown() clears initialized. The order matters. uiPrefs must be loaded before initSidebar
    // commits it. The handler must exist before the tracker and the alarms use it. alarmIntent
    // must exist before restartAlarm calls setAlarm. The sidebar must exist before addSettingsItem
    // adds to it. initialized is set last.
    private void initialize() {
        log("<240>");
        appContext = getApplicationContext();
        if(handler == null){
            handler = new MessageHandlerBase(Looper.getMainLooper());
        }
        analytics = Analytics.getInstance(appContext);
        connectivity = ConnectivityChecker.getInstance(appContext);
        //register a screen state receiver
        IntentFilter ifilt = new IntentFilter(Intent.ACTION_SCREEN_ON);
        ifilt.addAction(Intent.ACTION_SCREEN_OFF);
        ifilt.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.screenReceiver = new ScreenStateReceiver();
        appContext.registerReceiver(this.screenReceiver, ifilt);
        //get preferences
        this.cachePrefs = new PrefStore("lcaprf", appContext);
        this.uiPrefs = new PrefStore("uprf", appContext);
        this.lastOpenedId = uiPrefs.getLong("uiprf1", 0);
        // A missing value gives the epoch, so on a fresh install every timestamped item counts as
        // newer.
        this.lastSeenDate = new Date(this.uiPrefs.getLong("uiprf2", 0));
        registerPackageReceiver();
        initItemTracker(appContext, handler, allItems);
        // Starting the service in addition to being bound lets it outlive its clients unbinding.
        // enterForeground keeps it in the foreground with a notification.
        startService(new Intent(this, ZentaniaUIService.class).setPackage(appContext.getPackageName()));
        AppUtils.enterForeground(this, NOTIFICATION_ID);
        //prepare alarm
        Intent intent = new Intent(this, ZentaniaUIService.class);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(EXTRA_ALARM, true);
        alarmManager = (AlarmManager)appContext.getSystemService(ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time. That
        // lets AlarmManager.set replace the earlier alarm and cancel match it.
        alarmIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //start alarm
        restartAlarm();
        //schedule the daily tick
        scheduleDailyTick();
        initSidebar();
        addSettingsItem();
        terminated = false;
        initialized = true;
    }

    // Builds the sidebar view and wires its listeners to the handler classes below. Every other
    // sidebar call needs this to run first.
    private void initSidebar() {
        this.sidebar = new ZentaniaMainUI(appContext, new SidebarListener());
        this.sidebar.setMiniAppSelectListener(new ItemListener());
        this.sidebar.setSidebarListener(new SidebarActionHandler());
        this.sidebar.setNavigationListener(new UrlLauncher());
        this.sidebar.setMiniAppRemoveListener(new ItemSelectHandler());
        uiPrefs.commit();
    }

    // Watches package replace and remove broadcasts. A tracked package replaced by a version
    // ranking below zero is marked updated and shuts the service down. A removed package that has
    // a registered messenger loses all its items.
    private void registerPackageReceiver() {
        this.packageReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // shutdown() nulls this field after unregistering, so a broadcast already in
                // flight is ignored.
                if(packageReceiver == null){
                    log("<241>");
                }else if(intent.getAction() != null && intent.getData() != null){
                    if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
                        // For package: URIs the scheme-specific part is the package name.
                        String pkg = intent.getData().getSchemeSpecificPart();
                        if(AppUtils.isTracked(appContext, pkg) && AppUtils.rankOf(appContext, pkg) < 0){
                            AppUtils.markUpdated(appContext, pkg, true);
                            log("<242>" + pkg);
                            disableAndStop();
                        }
                    }else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
                        String pkg = intent.getData().getSchemeSpecificPart();
                        if(clientMessengers.containsKey(pkg)){
                            log("<243>" + pkg + "<244>");
                            removePackageItems(pkg, false);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        appContext.registerReceiver(packageReceiver, filter);
    }

    // Connects the foreground tracker to the item tables. When the tracker reports an item open
    // that is not yet ready, the item becomes ready and shows in the sidebar. When a ready item
    // closes, the next item is selected first and then the item is closed, so the selection never
    // points at a removed entry.
    private void initItemTracker(Context context, MessageHandlerBase handler, final Hashtable<Long,MiniAppSession> allItems){
        this.foregroundTracker = new ForegroundTracker(context, handler, allItems);
        this.foregroundTracker.setOpenListener(new IdRunnable() {
            @Override
            public void run() {
                long itemId = (Long)id;
                if(allItems.containsKey(itemId) && !allItems.get(itemId).ready){
                    log("<245>" + itemId);
                    markItemReady(itemId);
                }
            }
        });
        this.foregroundTracker.setCloseListener(new IdRunnable() {
            @Override
            public void run() {
                long itemId = (Long)id;
                if(allItems.containsKey(itemId) && allItems.get(itemId).ready){
                    log("<246>" + itemId);
                    // The search is keyed on the selected item's timestamp when that item is
                    // active, otherwise on no timestamp. The closing item is excluded either way.
                    long nextId = activeItems.containsKey(selectedId)? findNextItemAfter(activeItems.get(selectedId).timestamp, itemId) : findNextItemAfter(null, itemId);
                    selectItem(nextId);
                    closeActiveItem(itemId);
                }
            }
        });
    }

    // Clears the static created flag so a later instance can initialize. When disableAndStop
    // caused the exit, stored preferences are wiped too. shutdown() is skipped if it already ran.
    @Override
    public void onDestroy() {
        log("<149>");
        super.onDestroy();
        created = false;
        if(exiting){
            AppUtils.clearPreferences(appContext);
        }
        if(!terminated){
            shutdown();
        }
    }

    // Tears the service down; the null checks make repeated calls harmless. cancelAlarm runs
    // before handler.finish because it needs the handler to remove the alarm loop. Items are
    // released before the sidebar is destroyed. Setting terminated turns later UI callbacks into
    // no-ops, and clearing initialized makes the next message reinitialize.
    private void shutdown() {

        log("<247>");

        cancelAlarm();
        //remove from foreground
        stopForeground(true);
        stopSelf();
        //clean up
        if(sidebar != null){
            this.releaseItems();
            sidebar.destroy();
            sidebar = null;
            sidebarReady = false;
        }
        //stop tracker
        if(foregroundTracker != null){
            foregroundTracker.stop();
        }
        //unregister screen receiver
        if(screenReceiver != null){
            appContext.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if(packageReceiver != null){
            appContext.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if(handler != null){
            handler.finish();
            handler = null;
        }
        MessageHandlerBase.clearAll();
        initialized = false;
        terminated = true;
        log("<248>");
    }

    // A null intent (sticky restart after the process was killed) or an alarm intent before
    // initialization restores cached client packages. It returns START_NOT_STICKY, leaving the
    // restored clients to bind and send messages. A normal start after shutdown stops the service
    // again.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("<249>");
        if(intent == null || intent.getBooleanExtra(EXTRA_ALARM, false)){
            log("<250>");
            if(!initialized){
                restorePackages();
                return START_NOT_STICKY;
            }
        }else if(terminated){
            stopSelf();
        }
        return START_STICKY;
    }

    // Under memory pressure the sidebar's search view is refreshed.
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log("<95>");
        if(sidebar != null){
            sidebar.refreshSearch();
        }
    }

    @TargetApi(14)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the RUNNING_LOW to RUNNING_CRITICAL range (10 to 15) triggers this.
        // RUNNING_MODERATE and the background levels from UI_HIDDEN upward do not.
        if(level >= TRIM_MEMORY_RUNNING_LOW && level <= TRIM_MEMORY_RUNNING_CRITICAL){
            log("<251>" + level);
            if(sidebar != null){
                sidebar.refreshSearch();
            }
        }
    }

// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Mini App initialization">

    private void addSearchItem(){
        log("<252>");
        AppInfo info = new AppInfo(appContext, -1, "Search");
        info.setIcon(
            AppUtils.convertPictureToBitmap(
                IconFactory.createSearchIcon(
                    (int) AppUtils.convertDpToPx(60, appContext),
                    (int) AppUtils.convertDpToPx(60, appContext),
                    0xFF666666,
                    AppUtils.convertDpToPx(5, appContext),
                    AppUtils.convertDpToPx(25, appContext)
                )
            )
        );
        info.bubbleBackgroundColor = 0xCCFFFFFF;
        addItem(info);
    }

    // Built-in settings entry with id -1001. It takes two 30 dp icons, one for the list and one
    // for the menu, and becomes the sidebar's default mini app rather than a list entry.
    private void addSettingsItem(){
        AppInfo info = new AppInfo(appContext, -1001, "Settings");
        int iconW = (int) AppUtils.convertDpToPx(30, appContext);
        int iconH = (int) AppUtils.convertDpToPx(30, appContext);
        info.setIcon(AppUtils.decodeIcon("iVBORw0KGgoAAAANSUhEUgAAADoAAAA6CAYAAADhu0ooAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo4MkZFRDc1QUVCM0ZFMzExOEU4RjkwNUVEQ0Q1RTM5NyIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2QjMxNjZCNDNGRUIxMUUzQTEyN0EzOThFODUzMjMzQyIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2QjMxNjZCMzNGRUIxMUUzQTEyN0EzOThFODUzMjMzQyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M2IChXaW5kb3dzKSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjgyRkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjgyRkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+I04qpAAABV1JREFUeNrUW21oXEUUfZu0alSqoD+kfsSWGBDB+h21pERD+0eKoUULSqI/FMSYolhhpf4QWqNFaBUL9QNFG0EarZQSFK21bYRWt2KVghsNUVsrJkIIlrZJSePz3G0WHt7MvHnzMZviHTgsu/fNO+/cd++dO3PyW1tbvWmwJ4FO4F5gFr87A/wMbAU+jhu4qalJ5VczDSTfAdZW+V4ILyDuA15NM4lcyiQXh5Ccamvpm1mizybke8UR3Z2Sb+pEa4EZFv5XpeQ7g7kkTnQ5UARGgTHgILDEm36TPr9jDpJLMZ/PL0+K6HpgJ3A/4LPNo8BeoMPQblbFUqKxKP8O9rmIOfjMaSfIrnclWgLcZmjbzfUxMOl8GbADOA38AcqA4MYUq9yT/x9z7gq5L3/xe8xuqPcO+f3k7vwV8KWxHbP3q9GlNT7JJJBLOtWatbBZN39cBzHhaQBqxFhbS6I0AYSA8DuVpjFA2U09ma4hgq9+fdWKBrNG1+Ik4NDV2p5pRYNw37t7QPb4NQbc8jpy9nH48xT38P9Atqc+ZU5+T0fJF+k+NxCukKmnPr9y3gAO2Fh3wGpgVkT6S+fmvoEWPjV2p5pRYNw37t7QPb4NQbc8jpy9nH48xT38P9Atqc+ZU5+T0fJF+k+NxCukKmnPr9y3gAO2Fh3wGpgVkT6S+fmvoEWPHBhY2tldCBlbmQ9InIiPz4jTiqkAAAFXUlEQVR42tRbbWhcRRR927RqVKqgP6R+xJYYEMH6HbWkREP7R4qhRQtKoj8UxJiiWGGl/hBao0VoFQv1A0UbQRqtlBIUrbVthFa3YpWCGw1RWysmQgiWtklJ4/PcbRYe3sy8efMxm+IdOCy798077913750594/za2trvWmwJ4FO4F5gFr87A/wMbAU+jhu4qalJ5VczDSTfAdZW+V4ILyDuA15NM4lcyiQXh5Ccamvpm1mizybke8UR3Z2Sb+pEa4EZFv5XpeQ7g7kkTnQ5UARGgTHgILDEm36TPr9jDpJLMZ/PL0+K6HpgJ3A/4LPNo8BeoMPQblbFUqKxKP8O9rmIOfjMaSfIrnclWgLcZmjbzfUxMOl8GbADOA38AcqA4MYUq9yT/x9z7gq5L3/xe8xuqPcO+f3k7vwV8KWxHbP3q9GlNT7JJJBLOtWatbBZN39cBzHhaQBqxFhbS6I0AYSA8DuVpjFA2U09ma4hgq9+fdWKBrNG1+Ik4NDV2p5pRYNw37t7QPb4NQbc8jpy9nH48xT38P9Atqc+ZU5+T0fJF+k+NxCukKmnPr9y3gAO2Fh3wGpgVkT6S+fmvoEWP", iconW, iconH));
        info.setMenuIcon(AppUtils.decodeIcon("iVBORw0KGgoAAAANSUhEUgAAADoAAAA6CAYAAADhu0ooAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo4MkZFRDc1QUVCM0ZFMzExOEU4RjkwNUVEQ0Q1RTM5NyIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo0OUY3RDJGQjNGRUUxMUUzOUI0M0NCQUE1ODNDRUVGQSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo0OUY3RDJGQTNGRUUxMUUzOUI0M0NCQUE1ODNDRUVGQSIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M2IChXaW5kb3dzKSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjg0RkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjgyRkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+AvEaXAAABWhJREFUeNrUW39oVWUYPue6GdaGFRT90a+VlCBBVqu0ZMMc+k/ELkoJyVZ/FIRrUmRwy6BAW0ngigSzSMwF4ZohMhAyLRdoXaMVUqMuK38keQMZ+GuTuZ6XPQcu457vvN/5zhmeFx7Yvef93u99zv3O973P9535ra2t3jTYk0AncC8wi99dAH4GuoEv4gbu6+tT+dVMA8l3gLVVvhfCC4j7gFfTTCKXMsnFISSn2lr6Zpbosyn5XnFE707JN3WitcAMC/+rUvKdwVwSJ7ocKAKjwBhwEFjiTb9Jn98xB8mlmM/nlydFdD2wE7gf8NnmUWAv0GFoN6tiKdFYlH8H+1zEHHzmtBNk17sS7QIKhrbdXB8Dk86XATuA08AcC6Li+y/bLmWswDrZV1i+BZDtMgX3DQXDC8CHigQngJeAYeANrolJ2E/AW8AdwHtTiIfZiyggPrAheg1wEpjtZctGgJtB9qx26D6cQZIec37I5hm91suuzbYhejTDRI/aEP0d+DqDJPfh+RyyXV6eAY5liKTk2h5Hpp0AmoEDwK2OSZSBAY6UM/zuOmAui48bEiDZjF/zRFw9OuxA9jKwG3gf+Jafw0ZVEyufJ2LU3wHJYdcSUAJsjDEhPALIIr3fQDK4IeKTZxvbifDdKJJaouKz2qLjXuBB4FCMIXiIbXst2nSg/MslQTRvoRV7gKeA8w7P23nG6LHQsfkkiLYpO/yBuwTjCcyg44x1WOnf5kpUKqR2RUeT7GzK43IxxeViUuHbjuFrreaCs+5i4GGgKaDer1Aq/7e4dNismfFv5OefKcls7eTadlElit2Jz0B2lJ/PAb8CH2KiGg6qlye4DMyPcednKKV+t2x7bAKerbINM00JVrAM+WuB4Zj7W1OUbtuFqKyTXyv1XjX7lot+mG2ZJc6rmYjqdZbrg1x6TMwfok3u0gsJSBrepDBbqhh2hj5LY/YRZcKtkKf29K4WaF3Km5iz1ake1FSLEG1IGORvy7XbHOLYfE8mzLHBxwb2jHJWj7K6iDIxkeU9rH22EXHUIc5PMftQzb55xfoXZbYtzY8c4vTF7ENjJSH6TsIgd1mu7VMW6P30DZ1MEub4thDdBuxKEGRFRPXUGRF/V0StKrFXJshP4m+rY0WyBnicU/ySwJJQr3g+LmP7HRY1IurifuAR4IbAkvEBsCci/hr2EWWnWPpVJsjfgPelPEVlNJ2LONq/CvhDsRaWWMOe87wPVM+aOEomCrFrQOh4XPVynPJLowkLKWx4FZRa+LCNpFaPaierDQmfpWrP/gal77s+hLdM+2MKP1EmnwD3eiApMT41ukPnfzW7ERqi8ppMrzLBC4EBFulxhEKOSmeAsTT2MobtGR9EpfNGh2TnU3aJtGp1aNfKNlscdXEjBHfkTY2adXNMujtJVSLqH/icVdhoYPeimc/1Kv4d1+RMtAe/7Ewcoj5I1tKsZG1Dd12GSBrm+pzrL9pAnXmxyZb9B1zpcuLdkkGShjm3uAzdLJK05p73IJjnmh11ITrMRVtrR0x5N3HMY8JjjHnEoc1AZcPaZdbtImENSTm22MTCQiqbYgKCRcZoZMx2JdlhSs1YBcMiUz4EXhxBcrzKNWkj+7HaA2Q50G0LublyOv6lKb8SF0bSeuIdVQJKQ3n37mCVa3ssJCudTzj8khOWETTOvnZXuSa5LbORFNNsR55kHSpHAnJIe541abHGk8w4S8VbTfkIRH6k7yUXW+nnQrSi4AcJF5tMwbcYvMnafx5I+w3sUkq+zpY20fdS8p1zRPca3Rstm+mbWaJi8q8ea035fYSzge/P8ru1RvcvI4nsfwEGAG2KQ8TPkQ9FAAAAAElFTkSuQmCC", iconW, iconH));
        addFixedItem(info);
    }

    // Adds a built-in with epoch timestamps. An existing entry with the same id is kept in both
    // tables, but the view is asked to add the item each time. While the sidebar is closed, a
    // built-in that was last opened is reselected without focus.
    private void addItem(AppInfo info) {
        MiniAppSession item = createEntry(info);
        item.createdAt = new Date(0L);
        item.timestamp = new Date(0L);
        synchronized (activeItems) {
            if(!activeItems.containsKey(info.appId)){
                activeItems.put(info.appId, item);
            }
            if(!allItems.containsKey(info.appId)){
                allItems.put(info.appId, item);
            }
        }
        sidebar.addMiniApp(item);
        if(!sidebarOpen && lastOpenedId == info.appId){
            setSelectedItem(info.appId, false);
        }
    }

    // Like addItem, but the entry is marked non-persistent. Selecting it therefore does not
    // overwrite "uiprf1" and records the previous item instead.
    private void addFixedItem(AppInfo info) {
        MiniAppSession item = createEntry(info);
        item.persistent = false;
        synchronized (activeItems) {
            if(!activeItems.containsKey(info.appId)){
                activeItems.put(info.appId, item);
            }
            if(!allItems.containsKey(info.appId)){
                allItems.put(info.appId, item);
            }
        }
        // Settings (-1001) becomes the sidebar's default mini app; any other fixed item goes into
        // the list.
        if(info.appId != -1001){
            sidebar.addMiniApp(item);
        }else{
            sidebar.setDefaultMiniApp(item);
        }
    }

    // Shared setup for built-ins. builtIn routes activation to openItem instead of a client
    // message, and className is the id as text; setSelectedItem compares className to decide
    // whether to deactivate the old item.
    private MiniAppSession createEntry(AppInfo info) {
        MiniAppSession item = new MiniAppSession();
        item.info = info;
        item.id = info.appId;
        info.className = String.valueOf(info.appId);
        info.packageName = "com.zentania.sdk";
        item.builtIn = true;
        return item;
    }

    // Records a client item in allItems and hands it to the foreground tracker. An item with a
    // queued removal message is skipped, so it does not come back before the client processes the
    // removal. Duplicate ids are ignored, and id 0 is reported because 0 means no selection. The
    // package is cached even in those two cases.
    private void registerEntry(MiniAppSession item){
        long id = item.info.appId;
        if(!isRemovalPending(id)){
            savePackage(item.info.packageName);
            log("<103>" + id + "<253>" + item.info.packageName + "<23>");
            synchronized (allItems) {
                if(allItems.containsKey(id)){
                    log("<254>" + id);
                    return;
                }
                if(id != 0){
                    allItems.put(id, item);
                }else{
                    log("<120>" + id);
                    ErrorReporter.report(appContext, new RuntimeException("aim"));
                    return;
                }
            }
            foregroundTracker.track(item);
            // If the tracker already reports the id right after track(), the item becomes ready
            // now; otherwise the tracker's open listener does it later.
            if(foregroundTracker.isTracked(id)){
                markItemReady(id);
            }
        }else{
            log("<255>" + item.info.appId + "<256>");
        }
    }

    // Makes a known item visible. It goes into activeItems and the view. The newest timestamp seen
    // is kept in "uiprf2": stored 1000 and item 2000 gives 2000, stored 3000 keeps 3000. It is
    // auto-selected if eligible, the search entry is added with the first ready item, and a
    // pending badge is drawn. The item must have a non-null timestamp.
    private void markItemReady(long itemId) {
        if(allItems.containsKey(itemId)){
            MiniAppSession item = allItems.get(itemId);
            synchronized(activeItems){
                item.ready = true;
                activeItems.put(item.info.appId, item);
            }
            sidebar.addMiniApp(item);
            if(item.timestamp.getTime() > uiPrefs.getLong("uiprf2", 0)){
                uiPrefs.putLong("uiprf2", item.timestamp.getTime());
                uiPrefs.commit();
            }
            // Only done while the sidebar is closed, so an item becoming ready never switches what
            // the user is looking at.
            if(!sidebarOpen && isAutoOpenCandidate(item)){
                setSelectedItem(item.info.appId, false);
            }
            if(!searchAdded){
                ensureSearchItem();
            }
            if(item.info.notificationBadgeNumber > 0){
                sidebar.updateMiniApp(item, true, false);
            }
            refreshUi();
        }else{
            log("<257>" + itemId);
        }
    }

    // The search entry is added with the first ready client item rather than at startup.
    private void ensureSearchItem() {
        addSearchItem();
        searchAdded = true;
    }

    // Keeps the last-opened item selected while older items come back during first launch.
    // Example: lastSeenDate 5000, lastOpenedId 7. Item 3 at 4000 is accepted; item 7 at 4500 is
    // accepted and sets autoOpenPending; item 9 at 4800 is refused. Item 11 at 6000 ends
    // firstLaunch and is accepted, as is every later item.
    private boolean isAutoOpenCandidate(MiniAppSession item) {
        if(firstLaunch){
            //until the sidebar is opened or a newer item arrives, older items after the last opened one are not selected
            if(sidebarOpenedAt != null || item.timestamp.getTime() > lastSeenDate.getTime()){
                firstLaunch = false;
            }else{
                if(item.info.appId == lastOpenedId){
                    autoOpenPending = true;
                }else if(autoOpenPending){
                    return false;
                }
            }
        }
        return true;
    }

    // Applies a client's update to a known item. For an active item it changes only what moved.
    // The bubble is redrawn when the icon bytes or the bubble color differ. The header is redrawn
    // when the icon changed, or when the item is selected and its enabled flag or title changed.
    // An inactive item only gets the new info and notification flags. Unknown ids are logged and
    // ignored.
    private void updateEntry(MiniAppSession item) {
        long id = item.info.appId;
        log("<258>" + id + "<253>" + item.info.packageName + "<259>");
        if(allItems.containsKey(id)){
            MiniAppSession oldItem = allItems.get(id);
            if(activeItems.containsKey(id)){
                boolean changed = false;
                boolean iconUpdated = false;
                if(!Arrays.equals(oldItem.info.icon, item.info.icon)){
                    oldItem.info.icon = item.info.icon;
                    iconUpdated = true;
                }
                if(iconUpdated || item.info.bubbleBackgroundColor != oldItem.info.bubbleBackgroundColor){
                    oldItem.info.bubbleBackgroundColor = item.info.bubbleBackgroundColor;
                    sidebar.updateBubble(oldItem);
                }
                if((selectedId == id && (item.info.enabled != oldItem.info.enabled || !TextUtils.equals(item.info.contentTitle, oldItem.info.contentTitle))) || iconUpdated){
                    oldItem.info.contentTitle = item.info.contentTitle;
                    oldItem.info.enabled = item.info.enabled;
                    sidebar.updateHeader(oldItem);
                }
                // The copies above let updateBubble and updateHeader see the new values. Here the
                // whole info object is replaced with the new one.
                oldItem.info = item.info;
                if(!sidebarOpen){
                    // While the sidebar is closed, an updated active item becomes the selection
                    // without focus.
                    setSelectedItem(id, false);
                }
                // A pending notification takes the new timestamp. refreshUi drops notifications
                // more than 10 s past that timestamp and otherwise shows the hint.
                if(item.notifyPending){
                    changed = true;
                    oldItem.notifyPending = true;
                    oldItem.badgeVisible = true;
                    oldItem.timestamp = item.timestamp;
                }
                sidebar.updateMiniApp(oldItem, changed, iconUpdated);
                refreshUi();
            }else{
                oldItem.info = item.info;
                if(item.notifyPending){
                    oldItem.notifyPending = true;
                    oldItem.badgeVisible = true;
                    oldItem.timestamp = item.timestamp;
                }
            }
        }else{
            log("<260>" + id + "<253>" + item.info.packageName + "<259>");
        }
    }

    /**
     * Deselects the item at hand. If the item is selected, the next candidate is selected or,
     * if there is none, an open sidebar is closed. Known items are then removed.
     *
     * @param itemId the item to deselect
     * @param allowRemoval whether the hosting client is told to hide the item
     */
    @SuppressWarnings({
            "BooleanParameter",
            "SameParameterValue"
    })
    private void deselectItem(long itemId, boolean allowRemoval){
        log("<261>" + itemId);
        if(itemId == selectedId)
        {
            // The replacement is searched relative to the selected item's timestamp when it is
            // still active, leaving the deselected id out.
            long nextId = findNextItemAfter(activeItems.get(selectedId)!=null? activeItems.get(selectedId).timestamp : null, itemId);
            // 0 means no eligible item is left, so an open sidebar is closed instead of switching.
            if(nextId != 0){
                selectItem(nextId);
            }else if(sidebarOpen){
                closeSidebar();
            }
        }
        if(allItems.containsKey(itemId)){
            if(allowRemoval){
                notifyRemoval(itemId);
            }
            // Removal is posted rather than run here. Because notifyRemoval's send is posted to
            // the same handler first, dispatchToPackage still finds the item in allItems when it
            // builds that message.
            postRemoval(itemId);
        }
    }

    /**
     * Removes an item from the collection. Removing all mini apps triggers exiting the service
     *
     * @param itemId the id of the mini app
     */
    private void removeItem(long itemId) {
        if(allItems.containsKey(itemId)){
            log("<262>" + itemId);
            // The package is read before the entry is removed; it decides below whether the client
            // messenger and cached package stay.
            String pkg = allItems.get(itemId).info.packageName;
            // A ready item is taken out of the view and activeItems before it leaves allItems,
            // because closeActiveItem reads allItems.
            if(allItems.get(itemId).ready){
                closeActiveItem(itemId);
            }
            foregroundTracker.untrack(itemId);
            synchronized (allItems) {
                allItems.remove(itemId);
            }
            //clean up packages
            synchronized (clientMessengers) {
                if(!hasItemForPackage(pkg)){
                    clientMessengers.remove(pkg);
                }
            }
            // Drops the cached package only once no item of it remains, so a restart restores only
            // packages that still have items.
            forgetPackage(pkg);
        } else {
            log("<263>" + itemId);
        }
        //close service if empty / not in use
        if(allItemsRemoved()){
            exitService();
        }
    }

    /**
     * Removes a mini app from the foreground
     * @param id the id of the Mini App
     */
    private void closeActiveItem(long id) {
        if(activeItems.containsKey(id)){
            log("<264>" + id);
            // Computed before removal: true when every other active id is closable, meaning this
            // is the last item that keeps the sidebar in use.
            boolean isCleaningUp = isOnlyActiveItem(id);
            //notify UI
            if(sidebar.hasMiniApp(id)){
                sidebar.removeMiniApp(id, isCleaningUp);
            }
            synchronized (activeItems) {
                allItems.get(id).ready = false;
                activeItems.remove(id);
            }
            // With the sidebar closed, refreshing lets the side tab be hidden once only closable
            // items remain.
            if(isCleaningUp && !sidebarOpen){
                refreshUi();
            }
        } else {
            log("<265>" + id);
        }
    }

    @SuppressWarnings("AnonymousInnerClassMayBeStatic")
    private void notifyRemoval(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("com.zentania.sdk.p1", id);
        sendToClient(id, 3, bundle);
    }

    private void postRemoval(final long itemId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeItem(itemId);
            }
        });
    }

    // Removes the saved selection so the next start does not try to reselect a removed item, then
    // shuts down.
    private void exitService() {
        log("<111>");
        uiPrefs.remove("uiprf1");
        uiPrefs.commit();
        analytics.logEvent("Exit - All Mini apps removed from UI");
        shutdown();
    }

    // True when every remaining id is closable, and also when allItems is empty.
    private boolean allItemsRemoved(){
        for(Long id : allItems.keySet()){
            if(!AppUtils.isClosable(id)){
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({
        "BooleanParameter"
    })
    private boolean isOnlyActiveItem(long itemId) {
        for(Long id : activeItems.keySet()){
            if(id != itemId && !AppUtils.isClosable(id)){
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({
        "UnusedDeclaration"
    })
    private long findNextItem(Date timestamp, ArrayList<Long> omitted){
        ArrayList<Long> validItems = new ArrayList<Long>();
        if(omitted == null){
            omitted = new ArrayList<Long>();
        }
        for(MiniAppSession app : sidebar.getMiniApps()){
            long id = app.id;
            boolean valid = true;
            for(Long omittedId : omitted){
                // An id stays valid only if it matches none of the omitted ids.
                valid = id != omittedId? valid : false;
            }
            if(valid){
                validItems.add(id);
            }
        }
        boolean empty = true;
        long candidate = 0;
        for(Long id : validItems){
            empty = !AppUtils.isClosable(id)? false : empty;
        }
        if(!empty){
            if(!validItems.isEmpty()){
                candidate = validItems.get(validItems.size()-1);
            }
            if(timestamp != null){
                for (long id : validItems) {
                    if(activeItems.containsKey(id) && timestamp.before(activeItems.get(id).timestamp)){
                        candidate = id;
                        break;
                    }
                }
            }
        }
        return candidate;
    }

    @SuppressWarnings({
            "UnusedDeclaration"
    })
    private long findNextItemAfter(Date timestamp, long itemId){
        ArrayList<Long> itemIds = new ArrayList<Long>();
        itemIds.add(itemId);
        return findNextItem(timestamp, itemIds);
    }

    // Package name is both key and value; restorePackages only uses the keys. Skipped before
    // cachePrefs exists.
    private void savePackage(String packageName){
        if(cachePrefs != null){
            cachePrefs.putString(packageName, packageName);
            cachePrefs.commit();
        }
    }

    private void forgetPackage(String packageName){
        if(!hasItemForPackage(packageName)){
            if(cachePrefs != null){
                cachePrefs.remove(packageName);
                cachePrefs.commit();
            }
        }
    }

    //restores the packages cached in preferences
    private void restorePackages(){
        if(cachePrefs == null){
            cachePrefs = new PrefStore("lcaprf", appContext);
        }
        Set<String> packageNames = cachePrefs.getAll().keySet();
        Iterator<String> it = packageNames.iterator();
        while(it.hasNext()){
            String pkg = it.next();
            AppUtils.restore(appContext, pkg);
        }
    }

    /**
     * Schedule a daily tick.
     */
    private void scheduleDailyTick() {
        long now = Calendar.getInstance().getTimeInMillis();
        //get next tick time
        Calendar nextTick = Calendar.getInstance();
        nextTick.set(Calendar.HOUR_OF_DAY, 1);
        nextTick.add(Calendar.HOUR_OF_DAY, 24);
        //schedule
        log("<266>" + (nextTick.getTimeInMillis() - now));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(Messenger m : clientMessengers.values()){
                    Message msg = Message.obtain(null, 403, 0, 0);
                    sendMessage(m, msg);
                }
                scheduleDailyTick();
            }
        }, nextTick.getTimeInMillis() - now);
    }

    private void clearCache(){
        if(cachePrefs != null){
            cachePrefs.clear();
            cachePrefs.commit();
        }
    }
    // </editor-fold>

    // <editor-fold desc="mini app management">

    private void activateItem(long itemId){
        if(sidebar != null && sidebarOpen && activeItems.containsKey(itemId)){
            if(activeItems.get(itemId).builtIn){
                openItem(itemId);
            }else{
                sendLaunchMessage(itemId);
            }
        }
    }

    // Shows a built-in screen. The new request number is stored in the item's info so
    // runItemAction can cancel the same request later. The screen change and the reply run on a
    // later handler turn. If another launch raised requestCounter in between, onItemReply ignores
    // this one. Ids other than -1 and -1001 return before replying.
    private void openItem(final long itemId){
        log("<267>" + itemId);
        final long request = ++requestCounter;
        ((AppInfo)activeItems.get(itemId).info).sequence = requestCounter;
        handler.post(new Runnable() {
            @Override
            public void run() {
                resumeSidebar();
                //show view
                if(itemId == -1){
                    analytics.logEvent("User", "Navigate To Search Screen", true);
                    sidebar.showSearch();
                }else if(itemId == -1001){
                    analytics.logEvent("User", "Navigate To Settings Screen", true);
                    sidebar.showSettings();
                }else{
                    return;
                }
                onItemReply(itemId, request);
            }
        });
    }

    /**
     * Open the mini app by sending it a message
     *
     * @param itemId the item id
     */
    @SuppressWarnings("AnonymousInnerClassMayBeStatic")
    private void sendLaunchMessage(long itemId) {
        if(activeItems.containsKey(itemId)){
            Bundle collapsed = new Bundle();
            collapsed.putInt("com.zentania.sdk.p19", 0);
            collapsed.putInt("com.zentania.sdk.p20", sidebar.getHeaderHeight());
            collapsed.putInt("com.zentania.sdk.p22", sidebar.getVisibleFooterHeight());
            collapsed.putInt("com.zentania.sdk.p24", Gravity.TOP | Gravity.LEFT);
            collapsed.putFloat("com.zentania.sdk.p23", ZentaniaMainUI.SIDEBAR_RATIO);
            Bundle expanded = new Bundle();
            expanded.putInt("com.zentania.sdk.p19", 0);
            expanded.putInt("com.zentania.sdk.p20", sidebar.getHeaderHeight());
            expanded.putInt("com.zentania.sdk.p22", 0);
            expanded.putInt("com.zentania.sdk.p24", Gravity.TOP | Gravity.LEFT);
            expanded.putFloat("com.zentania.sdk.p23", ZentaniaMainUI.SIDEBAR_RATIO);
            Bundle miniAppBundle = new Bundle();
            miniAppBundle.putLong("com.zentania.sdk.p1", itemId);
            miniAppBundle.putBundle("com.zentania.sdk.p2", collapsed);
            miniAppBundle.putBundle("com.zentania.sdk.p3", expanded);
            requestCounter++;
            log("<268>" + itemId + "<129>" + requestCounter);
            miniAppBundle.putLong("com.zentania.sdk.p26", requestCounter);
            sendToClient(itemId, 2, miniAppBundle);
        }
    }

    @SuppressWarnings({
            "AnonymousInnerClassMayBeStatic"
    })
    private void sendDeactivateMessage(final long itemId) {
        log("<269>" + itemId + "<23>");
        if(itemId != 0 && activeItems.containsKey(itemId)){
            if(activeItems.get(itemId).builtIn){
                runItemAction(itemId);
            }else{
                Bundle miniAppBundle = new Bundle();
                miniAppBundle.putLong("com.zentania.sdk.p1", itemId);
                sendToClient(itemId, 4, miniAppBundle);
            }
        }
    }

    /**
     * Hide the screen of a built-in mini app
     */
    @SuppressWarnings("AnonymousInnerClassMayBeStatic")
    private void runItemAction(final long itemId) {
        boolean acknowledged = false;
        if(itemId == -1){
            if(sidebar.isSearchShown()){
                sidebar.hideSearch();
                acknowledged = true;
            }
        }else if(itemId == -1001){
            if(sidebar.isSettingsShown()){
                sidebar.hideSettings();
                acknowledged = true;
            }
        }else{
            return;
        }
        if(acknowledged){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppInfo info = (AppInfo)activeItems.get(itemId).info;
                    onItemCancel(itemId, info.sequence);
                }
            });
        }
    }

    private void logPause(){
        log("<270>");
    }

    @SuppressWarnings("AnonymousInnerClassMayBeStatic")
    private void removePackageItems(String pkg, boolean suggested){
        log("<271>" + pkg);
        boolean resetSelection = false;
        ArrayList<Long> removalIds = new ArrayList<Long>();
        synchronized (allItems) {
            for(Long id : allItems.keySet()){
                if(allItems.get(id).info.packageName != null && allItems.get(id).info.packageName.equals(pkg)){
                    removalIds.add(id);
                    resetSelection = id == selectedId? true : resetSelection;
                }
            }
        }
        if(resetSelection){
            setSelectedItem(findNextItem(activeItems.get(selectedId).timestamp, removalIds), suggested);
        }
        for(Long id : removalIds){
            removeItem(id);
        }
        if(removalIds.isEmpty() && allItemsRemoved()){
            exitService();
        }
    }

    // Takes closable items other than settings out of the view only; the tables are left as they
    // are. searchAdded is reset so a later ready item adds search again.
    private void releaseItems() {
        for(Long id : activeItems.keySet()){
            if(AppUtils.isClosable(id) && id != -1001){
                sidebar.removeMiniApp(id, true);
            }
        }
        searchAdded = false;
    }

    // Setting exiting makes dispatchMessage drop later messages and makes onDestroy clear the
    // stored preferences.
    private void disableAndStop() {
        AppUtils.setEnabled(appContext, false);
        exiting = true;
        AppUtils.disable(appContext);
        shutdown();
    }

    // Selection made by the user or the tracker; with focus set, the previous item is also
    // deactivated.
    private void selectItem(long itemId){
        setSelectedItem(itemId, true);
    }

    @SuppressWarnings({
            "BooleanParameter"
    })
    private void setSelectedItem(long candidate, boolean focus){
        log("<272>" + candidate + "<273>" + focus);
        //recover from invalid candidate if necessary
        if(activeItems.containsKey(candidate)){
            long oldSelectedId = selectedId;
            if(sidebarOpen){
                activateItem(candidate);
                // The old item is deactivated only when focus was requested and its className
                // differs from the candidate's, so items sharing a className are not deactivated.
                if(focus && activeItems.containsKey(oldSelectedId) && !activeItems.get(oldSelectedId).info.className.equals(activeItems.get(candidate).info.className)){
                    //will execute if candidate has changed, and if focus requested
                    sendDeactivateMessage(oldSelectedId);
                }
            }
            selectedId = candidate;
            if(oldSelectedId != selectedId){
                sidebar.setCurrentMiniApp(activeItems.get(selectedId));
                //persist selected id
                if(activeItems.get(candidate).persistent){
                    uiPrefs.putLong("uiprf1", selectedId);
                    uiPrefs.commit();
                    broadcastSelection();
                }else{
                    if(activeItems.containsKey(oldSelectedId)){
                        //remember the previous item unless it is pinned
                        if(!AppUtils.isPinned(oldSelectedId)){
                            previousId = oldSelectedId;
                        }
                    }
                }
            }
        }else if(candidate == 0){
            if(sidebarOpen){
                closeSidebar();
            }
            selectedId = candidate;
        }else{
            selectItem(findNextItem(new Date(), null));
            ErrorReporter.report(appContext, new RuntimeException("nema"));
        }

    }

    //broadcasts the selected item after a delay; a pending broadcast is replaced by a newer one
    @SuppressWarnings("AnonymousInnerClassMayBeStatic")
    private void broadcastSelection(){
        handler.removeAllPostsFromQueue(publishToken);
        handler.clearAndPost(new Runnable() {
            @Override
            public void run() {
                long dt = uiPrefs.getLong("uiprf2", 0);
                Intent intent = new Intent(AppUtils.ACTION);
                intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb3");
                intent.putExtra("com.zentania.sdk.p31", dt);
                intent.putExtra("com.zentania.sdk.p30", selectedId);
                intent.putExtra("com.zentania.sdk.p4", ZentaniaUIService.this.getPackageName());
                sendBroadcast(intent);
            }
        }, TICK_DELAY_MS, publishToken);
    }

    /**
     * Determine if any items are present with the package name given
     *
     * @param pkg the package name
     * @return return true if there is a matching package name, false otherwise
     */
    private boolean hasItemForPackage(String pkg) {
        // Entries without a package name never match.
        synchronized (allItems) {
            for(Long id : allItems.keySet()){
                if(allItems.get(id).info.packageName != null && allItems.get(id).info.packageName.equals(pkg)){
                    return true;
                }
            }
            return false;
        }
    }

    // Posted, so messages leave in the order they were queued and after the current handler turn.
    private void sendToClient(final long itemId, final int messageId, final Bundle data){
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchToPackage(itemId, messageId, data);
            }
        });
    }

    /**
     * Send a message to the target host package for the given item id
     * @param itemId the item id
     * @param what the message ID
     * @param data the data to send
     */
    private void dispatchToPackage(long itemId, int what, Bundle data){
        // Unknown ids are logged and dropped, which is why removals are posted after their
        // notification.
        if(!allItems.containsKey(itemId)){
            log("<274>" + itemId);
        }else{
            Message msg = Message.obtain(null, what, 0, 0);
            if(msg != null){
                String pkg = allItems.get(itemId).info.packageName;
                //add meta data to bundle
                data.putLong("com.zentania.sdk.p1", itemId);
                data.putString("com.zentania.sdk.p4", pkg);
                msg.setData(data);
                //send
                sendMessage(clientMessengers.get(pkg), msg);
            }
        }
    }

    /**
     * Send a message to mini app
     * @param messenger the recipient
     * @param message the message to send
     */
    private void sendMessage(Messenger messenger, Message message) {
        // The package is read from the message itself, so a queued message can be matched to its
        // client later.
        String pkg = message.getData().getString("com.zentania.sdk.p4");
        try {
            messenger.send(message);
        } catch (DeadObjectException e) {
            //either queue the message until the client binds again, or remove the package's items
            if(AppUtils.shouldQueue(appContext, pkg)){
                synchronized (pendingMessages) {
                    pendingMessages.add(message);
                }
                log("<275>" + pkg);
                if(pkg != null){
                    AppUtils.restore(appContext, pkg);
                }else{
                    log("<276>");
                }
            }else{
                log("<277>" + message.what + "<278>" + pkg);
                removePackageItems(pkg, false);
                e.printStackTrace();
            }
        } catch (RemoteException e) {
            log("<279>" + message.getData().size());
            ErrorReporter.report(appContext, e);
            e.printStackTrace();
        }
    }

    /**
     * Register a client messenger
     * @param pkg the client's package name
     * @param messenger the client's messenger reference
     * @param remainListIds prequalified list of surviving entries for the given package (or null)
     */
    private void registerClient(String pkg, Messenger messenger, long[] remainListIds){
        // Null packages are ignored. The messenger is stored only while the package has items, but
        // queued messages are resent to it either way.
        if(pkg != null){
            log("<280>" + pkg);
            //register if client has items, otherwise do not
            if(hasItemForPackage(pkg)){
                clientMessengers.put(pkg, messenger);
            }
            //resend all pending messages for this package
            ArrayList<Message> messages = new ArrayList<Message>();
            synchronized (pendingMessages) {
                for(Iterator<Message> it = pendingMessages.iterator(); it.hasNext();){
                    Message msg = it.next();
                    String packageName = msg.getData().getString("com.zentania.sdk.p4");
                    if(pkg.equals(packageName)){
                        messages.add(msg);
                        it.remove();
                    }
                }
            }
            for(Message msg : messages){
                sendMessage(messenger, msg);
            }
            // If the client sends the ids it still has, its other items are closed.
            if(remainListIds != null){
                closeUnlisted(remainListIds, pkg);
            }
        }
    }

    // True if a removal (message 3) for this id is still queued for a dead client. registerEntry
    // uses this so the item is not re-added.
    private boolean isRemovalPending(long itemId){
        synchronized (pendingMessages) {
            for(Message msg : pendingMessages){
                if(msg.getData().getLong("com.zentania.sdk.p1") == itemId && msg.what == 3){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Close unlisted items
     * @param remainListIds valid ids
     * @param pkg package name
     */
    @SuppressWarnings({
        "BooleanParameter"
    })
    private void closeUnlisted(long[] remainListIds, String pkg) {
        for(Long id : allItems.keySet()){
            if(pkg.equals(allItems.get(id).info.packageName)){
                boolean valid = false;
                for(long listedId : remainListIds){
                    valid = id == listedId? true : valid;
                }
                if(!valid){
                    log("<281>");
                    deselectItem(id, false);
                }
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="user initiated events">

    @SuppressWarnings({
        "BooleanParameter"
    })
    private void onBackPressed(long originator){
        log("<282>" + originator);
        if(sidebarFrozen){
            resumeSidebar();
        }else if(AppUtils.isPinned(selectedId)){
            selectItem(previousId);
        }else{
            closeSidebar();
            analytics.logEvent("User", "Sidebar Close", "User Pressed Back");
        }
    }

    // Acts only on the latest request for a known item. Example: A is launched as 5, then B as 6;
    // A's reply with 5 is ignored. If the sidebar closed meanwhile, the item is told to
    // deactivate. Otherwise the request is recorded as shown, focus follows whether the item is
    // closable, and a badge is cleared now that the user sees it.
    private void onItemReply(long itemId, long requestId) {
        log("<283>" + itemId + "<284>" + selectedId + "<285>" + sidebarOpen + "<286>" + requestId + "<287>" + requestCounter);
        //ignore if not matching originating request
        if(requestId == requestCounter && allItems.containsKey(itemId)){
            if(!sidebarOpen){
                //sidebar already closed, deactivate the item
                sendDeactivateMessage(itemId);
            }else{
                pendingFocusId = requestId;
                updateHandle(itemId);
                MiniAppSession oldItem = allItems.get(itemId);
                //reset badge number since item is now active
                if(oldItem.info.notificationBadgeNumber > 0){
                    oldItem.info.notificationBadgeNumber = 0;
                    sidebar.updateMiniApp(oldItem, true, false);
                }
                sidebar.onContentShown(!AppUtils.isClosable(itemId));
            }
        }
    }

    // Closable items make the sidebar handle focusable; other items make it not focusable.
    private void updateHandle(long itemId) {
        if(AppUtils.isClosable(itemId)){
            sidebar.makeFocusable();
        }else{
            sidebar.makeNotFocusable();
        }
    }

    @SuppressWarnings("JavaDoc")
    private void onItemCancel(long itemId, long sequence){
        log("<288>" + itemId + "<284>" + selectedId + "<285>" + sidebarOpen + "<289>" + pendingFocusId + "<286>" + sequence + "<287>" + requestCounter);
        if(pendingFocusId == sequence){
            pendingFocusId = 0;
            sidebar.onContentLoading();
        }
        if(requestCounter == sequence && sidebarOpen){
            sidebar.makeFocusable();
            handler.removeAllPostsFromQueue(failsafeToken);
            closeSidebar();
        }
    }

    // Closes the menu with animation, then the sidebar.
    private void closeSidebar() {
        unfreezeSidebar(false);
        closeSidebarInternal(true);
    }

    @SuppressWarnings({
        "BooleanParameter"
    })
    private void closeSidebarInternal(final boolean animated) {
        if(sidebarOpen){
            analytics.flush();
            log("<292>" + animated);
            // Clearing these keeps a notification that arrived while the sidebar was open from
            // showing as a hint after it closes.
            for(MiniAppSession item : activeItems.values()){
                item.notifyPending = false;
            }
            if(pendingFocusId == 0){
                log("<293>");
                sendDeactivateMessage(selectedId);
                sidebar.closeSidebar(animated);
                sidebarOpen = false;
                refreshUi();
            }else if(activeItems.containsKey(selectedId) && !activeItems.get(selectedId).persistent){
                sidebar.setCurrentMiniApp(activeItems.get(previousId));
                sendDeactivateMessage(selectedId);
                selectedId = previousId;
            }else if(activeItems.containsKey(selectedId) && activeItems.get(selectedId).builtIn){
                sidebar.takeSnapshot();
                sendDeactivateMessage(selectedId);
            }else{
                sendDeactivateMessage(selectedId);
                // postOnce with the failsafe token; onItemCancel removes it when the client
                // confirms in time.
                handler.postOnce(new Runnable() {
                    @Override
                    public void run() {
                        sendDeactivateMessage(selectedId);
                        sidebar.closeSidebar(animated);
                        sidebarOpen = false;
                        refreshUi();
                        analytics.logEvent("Fail", "Close Sidebar Failsafe");
                        log("<294>");
                    }
                }, FAILSAFE_DELAY_MS, failsafeToken);
            }
        }else{
            log("<295>");
        }
    }

    // Marks every badge seen and refreshes so the tab state matches an open sidebar. The selected
    // item is activated only after the open animation.
    private void openSidebar(){
        if(!sidebarOpen){
            log("<183>");
            analytics.logEvent("User", "Sidebar Open", true);
            sidebar.openSidebar();
            sidebarOpen = true;
            for(MiniAppSession item : activeItems.values()){
                item.badgeVisible = false;
            }
            refreshUi();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activateItem(selectedId);
                }
            }, ZentaniaMainUI.ANIM_DURATION_MS);
        }
    }

    @SuppressWarnings("BooleanParameter")
    private void releaseOverlay(boolean instant){
        if(overlayHidden){
            log("<296>" + instant);
            sidebar.hideSideTab(instant);
            overlayHidden = false;
        }
    }

    @SuppressWarnings({
        "BooleanParameter"
    })
    private void acquireOverlay(boolean instant){
        // Shows the side tab once; the flag makes repeated calls no-ops.
        if(!overlayHidden){
            log("<297>" + instant);
            sidebar.showSideTab(instant);
            overlayHidden = true;
        }
    }

    // The flag is set at once while the view call is posted, so a later releaseOverlay can hide
    // the tab again.
    private void showNotificationNoText(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                sidebar.peekSideTab();
            }
        });
        overlayHidden = true;
    }

    private void showNotification(final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                sidebar.showSideTabWithHint(text);
            }
        });
        overlayHidden = true;
    }

    // Only runs after the first layout. A selected item's notification more than 10 s past its
    // timestamp is dropped; 12 s gives no hint. With the sidebar closed and the screen on, a
    // pending notification shows its text when non-empty and allowed, or just peeks the tab.
    // Otherwise the tab is shown when shouldAutoOpen holds and hidden if not.
    private void refreshUi() {

        if(sidebar != null && sidebarReady){
            if(activeItems.get(selectedId) != null){
                updateCurrentBadge();
                if(activeItems.get(selectedId).notifyPending){
                    if(activeItems.get(selectedId).timestamp != null){
                        long dt = System.currentTimeMillis() - activeItems.get(selectedId).timestamp.getTime();
                        if(dt > 10000){
                            activeItems.get(selectedId).notifyPending = false;
                        }
                    }
                }
            }
            if(!sidebarOpen && screenOn && activeItems.get(selectedId)!=null && activeItems.get(selectedId).notifyPending == true)
            {
                //use notification
                if(!TextUtils.isEmpty(activeItems.get(selectedId).info.notificationText) && hasNotificationText()){
                    // Shown text counts as a shown hint, recorded once in "uiprf5".
                    showNotification(activeItems.get(selectedId).info.notificationText.toString());
                    markNotifiedOnce();
                }else{
                    showNotificationNoText();
                }
                activeItems.get(selectedId).notifyPending = false;
            }
            else if(shouldAutoOpen()){
                if(activeItems.get(selectedId) != null){
                    acquireOverlay(screenOn);
                }
            }else{
                releaseOverlay(screenOn);
            }
        }
    }

    // Writes "uiprf5" only the first time; later hints leave it unchanged.
    private void markNotifiedOnce() {
        boolean notified = uiPrefs.getBoolean("uiprf5", false);
        if(!notified){
            uiPrefs.putBoolean("uiprf5", true);
            uiPrefs.commit();
            uiPrefs.commitBoolean(appContext, "uiprf5", true);
        }
    }

    // The overlay carries the selected item's count, plus a flag when any other item has a visible
    // unread badge.
    private void updateBadge(int badgeNumber){
        //show the bubble flag if another item has visible unread notifications
        boolean showBubble = false;
        for(MiniAppSession item : activeItems.values()){
            if(item.info.appId != selectedId && item.info.notificationBadgeNumber > 0 && item.badgeVisible){
                showBubble = true;
                break;
            }
        }
        sidebar.showBubbleOverlay(badgeNumber, showBubble);
    }

    private void clearBadge(){
        sidebar.hideBubbleOverlay();
    }

    // The selected item's badge is shown only while it has unread notifications and its badge has
    // not been marked seen by opening the sidebar.
    private void updateCurrentBadge(){
        MiniAppSession item = activeItems.get(selectedId);
        //display the notification badge if the current item has unread notifications and its badge is visible
        if(item != null && item.info.notificationBadgeNumber > 0 && item.badgeVisible){
            updateBadge(item.info.notificationBadgeNumber);
        }else{
            clearBadge();
        }
    }

    // Closes the menu without animation before an action that changes the content.
    private void resumeSidebar() {
        unfreezeSidebar(true);
    }

    private void unfreezeSidebar(boolean instant) {
        if(sidebarFrozen){
            sidebar.hideMenu(instant);
            sidebarFrozen = false;
        }
    }

    // Only while the sidebar is open. The overlay is made focusable so the menu can take input.
    private void freezeSidebar() {
        if(!sidebarFrozen && sidebarOpen){
            log("<298>");
            sidebar.showMenu();
            sidebar.makeOverlayFocusable();
            sidebarFrozen = true;
        }
    }

    // </editor-fold>

    // <editor-fold desc="message parsing">

    @SuppressWarnings({
            "BooleanParameter"
    })
    private MiniAppSession parseMiniApp(long miniAppId, Message message){
        Bundle data = message.getData();
        assert data != null;
        //parse mini app from the message data
        MiniAppSession item = new MiniAppSession();
        item.info.appId = miniAppId;
        item.id = miniAppId;
        item.info.packageName = data.getString("com.zentania.sdk.p4");
        item.info.className = data.getString("com.zentania.sdk.p5");
        item.info.icon = data.getByteArray("com.zentania.sdk.p6");
        item.info.bubbleBackgroundColor = data.getInt("com.zentania.sdk.p7");
        item.timestamp = (Date) data.getSerializable("com.zentania.sdk.p8");
        item.info.type = data.getInt("com.zentania.sdk.p9");
        item.info.notificationBadgeNumber = data.getInt("com.zentania.sdk.p10");
        item.info.pinned = data.getBoolean("com.zentania.sdk.p11");
        item.info.enabled = data.getBoolean("com.zentania.sdk.p12");
        item.info.contentTitle = data.getString("com.zentania.sdk.p13");
        item.info.contentText = data.getString("com.zentania.sdk.p14");
        item.info.notificationText = data.getString("com.zentania.sdk.p35");
        item.info.when = (Date) data.getSerializable("com.zentania.sdk.p15");
        int mode = data.getInt("com.zentania.sdk.p16", 0);
        switch (mode) {
            case 1:
                item.info.extension = new ZentaniaApplicationFilterList.WhiteList();
                break;
            case 2:
                item.info.extension = new ZentaniaApplicationFilterList.BlackList();
                break;
            case 3:
                item.info.extension = new ExcludeListFilter();
                break;
            case 4:
                item.info.extension = new ListMatchFilter();
                break;
            default:
                item.info.extension = new DefaultFilter();
                break;
        }
        item.info.extension.mode = mode;
        item.info.extension.entries = data.getStringArrayList("com.zentania.sdk.p17");
        item.pinned = data.getBoolean("com.zentania.sdk.p32", false);
        item.notifyPending = data.getBoolean("com.zentania.sdk.p34", false);
        return item;
    }

    // </editor-fold>

    // <editor-fold desc="util">

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("<148>");
        super.onConfigurationChanged(newConfig);
        if(sidebar != null){
            sidebar.checkScreenState();
        }
    }

    // Drops every message once the service is exiting, and also while no created instance exists.
    // Otherwise the first message initializes the service. Message.getData never returns null, so
    // a missing id reads as 0, which the id-based cases skip. Codes: 1 register, 5 update, 3
    // remove, 402 client registration, 302 remove package, 104 log only, 101 back, 102 reply, 103
    // cancel, 501 disable; others are ignored.
    private void dispatchMessage(Message msg) {
        if(!exiting && msg != null){
            if(!created){
                log("<300>");
            }else{
                if(!initialized){
                    initialize();
                }
                Bundle bundle = msg.getData();
                long miniAppId = bundle != null? bundle.getLong("com.zentania.sdk.p1") : 0;
                switch (msg.what) {
                    case 1:
                        if(bundle != null){
                            String pkg = bundle.getString("com.zentania.sdk.p4");
                            try {
                                registerEntry(parseMiniApp(miniAppId, msg));
                            } catch (Exception e) {
                                log("<301>" + pkg + "<302>");
                                ErrorReporter.report(appContext, e);
                                AppUtils.logError("Error adding mini app from app " + pkg, e);
                                // A client whose item cannot be parsed or registered is dismissed
                                // as a whole package.
                                AppUtils.dismissPackage(getApplicationContext(), pkg);
                            }
                        }
                        break;

                    case 5:
                        if(bundle != null){
                            String pkg = bundle.getString("com.zentania.sdk.p4");
                            try {
                                updateEntry(parseMiniApp(miniAppId, msg));
                            } catch (Exception e) {
                                logMessage("<303>" + pkg + "<302>");
                                ErrorReporter.report(appContext, e);
                                AppUtils.logError("Error updating mini app from app " + pkg, e);
                            }
                        }
                        break;

                    case 3:
                        if(miniAppId != 0){
                            log("<304>" + miniAppId);
                            deselectItem(miniAppId, false);
                        }
                        break;

                    case 402:
                        if(bundle != null){
                            registerClient(bundle.getString("com.zentania.sdk.p4"), msg.replyTo, bundle.getLongArray("com.zentania.sdk.p33"));
                        }
                        break;

                    case 302:
                        if(bundle != null){
                            removePackageItems(bundle.getString("com.zentania.sdk.p4"), true);
                        }
                        break;

                    case 104:
                        if(miniAppId != 0){
                            log("<290>" + bundle.getBoolean("com.zentania.sdk.p25") + "<129>" + bundle.getLong("com.zentania.sdk.p26") + "<130>" + miniAppId);
                        }
                        break;

                    case 101:
                        if(miniAppId != 0){
                            onBackPressed(miniAppId);
                        }
                        break;

                    case 102:
                        if(miniAppId != 0){
                            onItemReply(miniAppId, bundle.getLong("com.zentania.sdk.p26"));
                        }
                        break;

                    case 103:
                        if(miniAppId != 0){
                            onItemCancel(miniAppId, bundle.getLong("com.zentania.sdk.p26"));
                        }
                        break;

                    case 501:
                        disableAndStop();
                        break;
                }
            }
        }else{
            log("<299>");
        }
    }

    // The tab shows only while the sidebar is closed and an item is selected, and in full screen
    // only when online.
    private boolean shouldAutoOpen() {
        return (connectivity.isOnline() || !fullScreen) && !sidebarOpen && selectedId != 0;
    }

    // Whether hint text may be shown is delegated to ConnectivityChecker.isAllowed.
    private boolean hasNotificationText(){
        return connectivity.isAllowed();
    }

    // </editor-fold>

    // <editor-fold desc="actions">

    /**
     * Handles messages sent to the service messenger
     */
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler{

        /**
         * Runs on the looper of the thread that built the service, since the Handler has no looper
         * argument.
         */
        @Override
        public void handleMessage(Message msg) {
            log("<305>" + msg.what);
            ZentaniaUIService.this.dispatchMessage(msg);
        }
    }

    /**
     * Forwards list item selection events to trackers
     */
    class ItemListener implements ZentaniaMainUI.MiniAppSelectListener{

        /**
         * Closes the menu, then selects with focus unless the item is already selected.
         */
        @Override
        public void onMiniAppSelected(long itemId){
            if(!terminated){
                resumeSidebar();
                if(selectedId != itemId){
                    selectItem(itemId);
                }
            }
        }

        /**
         * A user close also tells the hosting client to drop the item.
         */
        @Override
        public void onMiniAppCloseRequested(long itemId) {
            if(!terminated){
                log("<306>");
                deselectItem(itemId, true);
            }
        }
    }

    // Selects the item when it is not already selected; nothing is removed here.
    class ItemSelectHandler implements ZentaniaMainUI.MiniAppRemoveListener{

        @SuppressWarnings({
            "BooleanParameter"
        })
        @Override
        public void onMiniAppRemoveRequested(long itemId) {
            if(!terminated){
                if(selectedId != itemId){
                    selectItem(itemId);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    class ScreenStateReceiver extends BroadcastReceiver{

        /**
         * Acts only when PowerManager agrees with the broadcast, so a late screen broadcast is
         * ignored. Screen off closes the sidebar without animation, pauses the tracker and stops
         * the keep-alive alarm. Screen on restarts both and refreshes the tab. Closing system
         * dialogs, such as pressing home, closes an open sidebar and logs the broadcast's reason
         * extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(screenReceiver == null){
                log("<309>");
            }else{
                //log intent action
                String lastAction = null;
                if(intent != null && intent.getAction() != null){
                    lastAction = intent.getAction();
                }
                if(lastAction != null){
                    log("<310>" + lastAction);
                    if(lastAction.equals(Intent.ACTION_SCREEN_OFF)){
                        log("<311>");
                        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
                        if(!powerManager.isScreenOn()){
                            screenOn = false;
                            if(sidebar != null){
                                sidebar.hideHint();
                                if(sidebarOpen){
                                    closeSidebarInternal(false);
                                    analytics.logEvent("Zentania", "System Sidebar Close", "Screen Off");
                                }
                                foregroundTracker.pause();
                                cancelAlarm();
                            }
                        }else{
                            log("<312>");
                        }
                    }else if(lastAction.equals(Intent.ACTION_SCREEN_ON)){
                        log("<313>");
                        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
                        if(powerManager.isScreenOn()){
                            screenOn = true;
                            if(sidebar != null){
                                sidebar.verifyFocus();
                            }
                            foregroundTracker.resume();
                            restartAlarm();
                            refreshUi();
                        }else{
                            log("<314>");
                        }
                    }else if(lastAction.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                        if(sidebarOpen){
                            closeSidebar();
                            String dialogReason = intent.getStringExtra("reason");
                            analytics.logEvent("User", "Sidebar Close", dialogReason);
                        }
                    }
                }
            }
        }
    }

    // Opens the link from the application context. That needs FLAG_ACTIVITY_NEW_TASK, and the app
    // id extra lets a browser reuse its window. The sidebar closes only when an activity handles
    // the link; otherwise nothing happens.
    class UrlLauncher implements SearchView.UrlListener{

        @Override
        public void openUrl(String url) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, appContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                getApplication().startActivity(intent);
                closeSidebar();
            }catch(ActivityNotFoundException e){}
        }
    }

    //handles menu button and nav buttons
    class SidebarActionHandler implements ZentaniaMainUI.MenuListener{

        /**
         * Records the open time, which ends firstLaunch for later items, and sets a 4-minute
         * analytics session timeout.
         */
        @Override
        public void onSidebarOpenRequested() {
            if(!terminated){
                openSidebar();
                sidebarOpenedAt = new Date();
                analytics.setSessionTimeout(240000);
            }
        }

        @Override
        public void onSidebarCloseRequested(ZentaniaMainUI.ClickSource clickSource) {
            if(!terminated){
                closeSidebar();
                analytics.logEvent("User", "Sidebar Close", clickSource.name());
            }
        }

        @Override
        public void onBackRequested() {
            if(!terminated){
                onBackPressed(selectedId);
            }
        }

        @Override
        public void onMenuOpenRequested() {
            if(!terminated){
                freezeSidebar();
            }
        }

        @Override
        public void onMenuCloseRequested() {
            if(!terminated){
                resumeSidebar();
            }
        }
    }

    class SidebarListener implements ZentaniaMainUI.SidebarCallbacks{

        /**
         * Stores the state and refreshes, since shouldAutoOpen depends on it.
         */
        @Override
        public void onFullScreenChanged(boolean newState){
            fullScreen = newState;
            refreshUi();
        }

        @Override
        public void onSidebarHidden() {
            log("<307>");
        }

        /**
         * The first layout enables refreshUi, and one refresh brings the tab up to date.
         */
        @Override
        public void onInitialLayout(boolean isReady) {
            log("<308>");
            if(sidebar != null){
                sidebarReady = true;
                refreshUi();
            }
        }

        @Override
        public void onFooterModeChanged(boolean shown) {
            resumeSidebar();
            analytics.logEvent(shown);
        }
    }

    // Always logged, unlike log(), which goes through the debug logger.
    static void logMessage(String message){
        AppUtils.log("<315>", message);
    }

    static void logException(String message, Throwable throwable){
        AppUtils.log("<315>", message, throwable);
    }

    void log(String message){
        AppUtils.logDebug("<315>", message);
    }

    // </editor-fold>

    // <editor-fold desc="alarm">

    private void restartAlarm(){
        cancelAlarm();
        scheduleAlarmTick();
    }

    // Stops both the 4-second handler loop and the pending system alarm.
    private void cancelAlarm() {
        if(handler != null){
            handler.removeAllPostsFromQueue(alarmToken);
        }
        if(alarmManager != null && alarmIntent != null){
            alarmManager.cancel(alarmIntent);
        }
    }

    // Keeps pushing a restart alarm ahead while the service runs. Every 4 s the alarm is set again
    // 10 s out, replacing the last one for the same PendingIntent: at 0 it is due at 10, at 4 at
    // 14, and so on. The alarm only fires if the loop stops for more than 10 s, restarting the
    // service through onStartCommand.
    private void scheduleAlarmTick() {
        setAlarm();
        if(handler != null){
            handler.clearAndPost(new Runnable() {
                @Override
                public void run() {
                    scheduleAlarmTick();
                }
            }, 4000, alarmToken);
        }
    }

    // RTC does not wake the device. alarmIntent must have been created by initialize() first.
    private void setAlarm() {
        AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + TICK_DELAY_MS, alarmIntent);
    }

}
// </editor-fold>
