/*
 * Builds and drives a set of floating system windows: a sidebar panel that slides in from the
 * left, a draggable bubble (side tab) with a fading hint label, an edge touch strip, an overlay
 * menu listing MiniApps, and two thin probe windows that measure the usable screen. The
 * constructor loads the saved bubble position, creates the views, adds the windows through
 * WindowManager and wires the listeners. Probe size changes flow into onScreenSizeChanged, which
 * sizes the sidebar, picks footer or header mode, places the bubble and, on the first pass,
 * reveals the sidebar. Animated items are SsaViews drawn inside one BubbleWindow, which grows to
 * full screen while any item is visible and shrinks to 1x1 after all hide. The MiniApp list is the
 * icon bar itself: each button carries its MiniAppSession as tag, and syncLock guards edits to it.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the sidebar windows, the side tab bubble and the list of MiniApps.
 */
class ZentaniaMainUI {
	/**
	 * Share of the usable screen width given to the sidebar content; on a 1080px-wide screen the
	 * content is 864px wide.
	 */
	static final float SIDEBAR_RATIO = 0.8F;
	/**
	 * Used for the sidebar slide and side tab fade, and as both duration and start delay of the
	 * alt menu width animation.
	 */
	static final int ANIM_DURATION_MS = 200;
	/**
	 * Fade-in time of the bubble when the side tab is shown, peeked or shown with a hint.
	 */
	static final int SHOW_BUBBLE_ALPHA_TIME_MS = 800;
	/**
	 * Fade-out time of the bubble when hideSideTab runs animated.
	 */
	static final int HIDE_BUBBLE_SIDETAB_DEFAULT_TIME_MS = 400;
	/**
	 * Hint fade-in time; showHint also passes it to the fade back out.
	 */
	static final int SHOW_HINT_TIME_MILLIS = 800;
	/**
	 * Delay before the hint fades out, and before the bubble is handed back after
	 * showSideTabWithHint.
	 */
	static final int HINT_HIDE_MS = 5000;
	static final int SIDE_TAB_SHOW_MS = 800;
	static final int HIDE_HINT_TIME_MILLIS = 300;
	/**
	 * Delay before the bubble is handed back to the touch window after peekSideTab.
	 */
	private static final int AUTO_HIDE_MS = 1000;
	private static final int SHORT_DELAY_MS = 200;

	private Context context;

	/*
		Listeners
	 */
	private MiniAppSelectListener miniAppSelectListener;
	/**
	 * Set through setMiniAppRemoveListener; only the alt menu button calls it.
	 */
	private MiniAppRemoveListener miniAppRemoveListener;
	/**
	 * Set through setSidebarListener. Many touch handlers call it without a null check, so it must
	 * be set before any touch reaches the windows.
	 */
	private MenuListener sidebarListener;
	private SsaView.SsaListener ssaListener;
	private SidebarOverlay.Listener overlayListener;
	private SearchView.UrlListener navigationListener;
	/**
	 * Passed to the constructor; receives hide, full-screen, first-layout and footer-mode events.
	 */
	private SidebarCallbacks sidebarCallbacks;

	/*
		State Flags
	 */
	private boolean fullSizeFlag;
	/**
	 * True in portrait, where the footer with its menu button is used; false in landscape, where
	 * the header menu button is used. Only setFooterMode writes it.
	 */
	private boolean footerMode;
	/**
	 * True when the bubble icon is drawn as an item of the full-screen bubble window; false when
	 * the small touch window paints the icon on its own canvas. BubbleView.draw reads it.
	 */
	private boolean bubbleVisibleFlag;
	/**
	 * Set when bubbleVisibleFlag flips; the next BubbleView.draw pushes the change to the bubble
	 * window and keeps it set, retrying every 100ms, while updateItems returns false.
	 */
	private boolean bubbleRedrawFlag;
	/**
	 * True between showMenu and hideMenu; toggleMenu reads it to decide whether to request open or
	 * close.
	 */
	private boolean overlayShown;
	/**
	 * Tracks the alt menu state even while its width animation is still running, so takeSnapshot
	 * can hide it and put it back.
	 */
	private boolean altMenuShown;
	/**
	 * Compared with AppUtils.getRotation and flipped whenever the two differ.
	 */
	private boolean screenFlag = false;
	/**
	 * Read from manifest meta-data in init; when false, neither the footer nor the header menu
	 * button is shown.
	 */
	private boolean footerEnabled = true;
	/**
	 * Whether the sidebar is logically open. It is set before the slide starts, because the SSA
	 * slide callback reads it to decide whether to move the real window on screen.
	 */
	private boolean sidebarOpenState = false;
	/**
	 * True while the side tab bubble is out; BubbleView uses it to pick its clickability and what
	 * it draws.
	 */
	private boolean sideTabOpen = false;

	/**
	 * Shared message handler; destroy finishes it and sets it to null, and several posted
	 * runnables check for that null before acting.
	 */
	private MessageHandlerBase handler;
	private PrefStore prefStore;
	private Analytics analytics;
	private ViewFinder viewFinder;
	private WindowManager windowManager;
	private WindowManager.LayoutParams sidebarParams;
	private WindowManager.LayoutParams bubbleParams;
	private WindowManager.LayoutParams bubbleWindowParams;
	private WindowManager.LayoutParams overlayParams;
	/**
	 * Passed to the overlay only in header mode.
	 */
	private MiniAppSession defaultMiniApp;
	/**
	 * Set by setCurrentMiniApp; the favicon and close buttons and requestRemoveMiniApp dereference
	 * it, so it must be set before those are used.
	 */
	private MiniAppSession currentMiniApp;
	/**
	 * Id of the current MiniApp whose removal is held back until the menu closes; 0 means nothing
	 * is pending.
	 */
	private long pendingMiniAppId;
	private WidthAnimation altMenuAnimation;
	/**
	 * Guards adding, removing and scanning the icon bar children, which make up the MiniApp list.
	 */
	private final Object syncLock = new Object();

	/*
		Views
	 */
	private SidebarView sidebarView;
	private BubbleIconView bubbleView;
	private BubbleView bubbleTouchView;
	private EdgeTouchView edgeTouchView;
	private BubbleWindow bubbleWindowView;
	private SideTabView sideTabView;
	private SideTabHintView sideTabHint;
	private LinearLayout headerView;
	private LinearLayout footerView;
	/**
	 * Starts as the layout's frame; attachWindows replaces it with a ContentClipLayout holding the
	 * same children, and that replacement is the window added to WindowManager.
	 */
	private FrameLayout sidebarContainer;
	private FrameLayout appsArea;
	private LinearLayout contentView;
	private LinearLayout miniAppIconBar;
	private SimpleButtonBase menuButton;
	private SimpleButtonBase headerMenuButton;
	private SimpleButtonBase faviconButton;
	private SimpleButtonBase backButton;
	private SimpleButtonBase fullScreenButton;
	private SimpleButtonBase closeButton;
	/**
	 * Kept detached while not loading; showLoading adds it at index 0 of appsArea and hideLoading
	 * removes it.
	 */
	private View loadingView;
	private FrameLayout hideSidebarButton;
	private SidebarOverlay sidebarOverlay;
	private SettingsView settingsView;
	private SearchView searchView;
	private TextView titleView;
	private LinearLayout altMenuView;
	/**
	 * One-pixel-tall, full-width probe window; its width is taken as the usable screen width.
	 */
	private View topHitArea;
	/**
	 * One-pixel-wide, full-height probe window; its height is taken as the usable screen height.
	 */
	private View bottomHitArea;

	/*
		Sidebar dimensions
	 */
	private int sidebarContentHeight = 0;
	private int sidebarContentWidth = 0;
	private int sidebarContainerHeight = 0;
	private int sidebarContainerWidth = 0;

	/**
	 * Usable screen width from topHitArea. It stays 0 until the first measurement, and
	 * onScreenSizeChanged uses that 0 to detect its first run.
	 */
	private int sidebarWidthPx;
	private int sidebarHeightPx;
	/**
	 * Vertical bubble position as a share of screen height, default 0.5; loaded from and saved to
	 * prefStore.
	 */
	private float sidebarRatio = 0.5F;
	/**
	 * Horizontal bubble side: -1 places the bubble at x 0, 1 at the full screen width (see
	 * resetBubblePosition).
	 */
	private int sideTabSide = 1;
	/**
	 * Taken from the layout's border view, which is then detached; ContentClipLayout paints this
	 * color as a strip of this width.
	 */
	private int sidebarBorderColor;
	private int sidebarBorderWidth;
	/**
	 * Size of the last sidebar snapshot, or 0 after a failed capture; onSidebarSizeChanged retakes
	 * the snapshot when the content size no longer matches.
	 */
	private int snapshotWidth;
	private int snapshotHeight;

	/**
	 * The handler, analytics and saved bubble position are loaded before init, since view creation
	 * and the layout observer rely on them.
	 */
	public ZentaniaMainUI(Context context, SidebarCallbacks sidebarCallbacks) {
		this.context = context;
		this.sidebarCallbacks = sidebarCallbacks;
		loadPreferences();
		init();
	}

	/**
	 * Reads the bubble ratio and side from the "uprf" store; the current field values serve as
	 * defaults when nothing was saved.
	 */
	private void loadPreferences() {
		handler = MessageHandlerBase.getInstance();
		analytics = Analytics.getInstance(context);
		prefStore = new PrefStore("uprf", context);
		sidebarRatio = prefStore.getFloat("uiprf3", sidebarRatio);
		sideTabSide = prefStore.getInt("uiprf4", sideTabSide);
	}

	/**
	 * Reads the footer flag, then builds views and windows, then attaches listeners.
	 * createSsaListener runs before createViews because each registered SsaView receives that
	 * listener, and setupListeners runs after so its touch listener lands on the replacement
	 * sidebar container.
	 */
	private void init() {
		// Check if footerview feature should be supported.
		try {
			// A null package manager leaves app null, so footerEnabled keeps its default of true;
			// any lookup exception also falls back to true.
			ApplicationInfo app = context.getPackageManager() != null ? context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA) : null;

			if (app != null && app.metaData != null) {
				footerEnabled = app.metaData.getBoolean("com.zentania.sdk.footerViewSupported", true);
			}
		}
		catch (Exception ex) {
			footerEnabled = true;
		}

		/*
			Add sidebar views.
		 */
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		createSsaListener();
		createViews();
		setupLayoutObserver();

		/*
			Setup listeners using custom views.
		 */
		setupCloseButton();
		setupListeners();
	}

	@SuppressWarnings("deprecation")
	private void createViews() {
		// Finds every sidebar view by name through ViewFinder; later code casts each result, so
		// the layout must provide these names with these types.
		viewFinder = new ViewFinder(context, null);
		miniAppIconBar = (LinearLayout) viewFinder.findView("zentania_navMenu");
		altMenuView = (LinearLayout) viewFinder.findView("zentania_altMenu");
		sidebarContainer = (FrameLayout) viewFinder.findView("zentania_sidebar");
		contentView = (LinearLayout) viewFinder.findView("zentania_content");
		headerView = (LinearLayout) viewFinder.findView("zentania_header");
		footerView = (LinearLayout) viewFinder.findView("zentania_footer");
		titleView = (TextView) viewFinder.findView("zentania_title");
		appsArea = (FrameLayout) viewFinder.findView("zentania_apps_area"); // FrameLayout for loadingview..

		faviconButton = createFaviconButton(viewFinder.findView("btnFavicon"));
		backButton = createBackButton(viewFinder.findView("btnBack"));
		backButton.delegateEventsTo(faviconButton);
		faviconButton.delegateEventsTo(backButton);

		// Back stays hidden and the favicon disabled until updateHeader finds a MiniApp with an
		// icon that can navigate back.
		hideBackButton();
		faviconButton.setEnabled(false);
		menuButton = createMenuButton(viewFinder.findView("zentania_btnMenu"));
		headerMenuButton = createHeaderMenuButton(viewFinder.findView("zentania_btnHeaderMenu"));
		// Hidden until setFooterMode(false) shows it in landscape.
		headerMenuButton.setVisibility(View.GONE);

		// The border view is measured and then removed, so the border is drawn by
		// ContentClipLayout next to the content instead of taking layout space.
		View border = viewFinder.findView("zentania_sidebarBorder");

		if (border != null && border.getLayoutParams() != null) {
			sidebarBorderWidth = border.getLayoutParams().width;
			sidebarBorderColor = AppUtils.getBackgroundColor(border);
			AppUtils.detach(border);
		}

		hideSidebarButton = (FrameLayout) viewFinder.findView("zentania_btnHideSidebar");
		setupHideButton(hideSidebarButton);
		fullScreenButton = SimpleButtonBase.bind(viewFinder.findView("zentania_btnFullScreen"), context);
		// Translucent white highlight while pressed.
		fullScreenButton.setPressedBackgroundColor(0x66FFFFFF);

		String fullScreenIcon = "iVBORw0KGgoAAAANSUhEUgAAAB8AAAAfCAYAAAAfrhY5AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoV2luZG93cykiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MjMxNUNFNDIzMEY5MTFFMzlEOTE5OTMxQUE1RkNDRkUiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MjMxNUNFNDMzMEY5MTFFMzlEOTE5OTMxQUE1RkNDRkUiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDoyMzE1Q0U0MDMwRjkxMUUzOUQ5MTk5MzFBQTVGQ0NGRSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDoyMzE1Q0U0MTMwRjkxMUUzOUQ5MTk5MzFBQTVGQ0NGRSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PtmLpWQAAAGqSURBVHja1JfPSgMxEMaTreBBwasnH0GKR3ct+CCCBY/Fg2UPFXou+AJefQDxNTzq3eKpBbftoSCCq7LrlzILS8wmk1ZZG/gdNv++ZHZmksg8zx+EELsgE/ayQX164MbQfgoGIABfjrlUnxcB8UnOKynoAQmEAUntKXO+iRo0ZnR8B90KUZ0u9XeVMUf8E8RM4YKYxq0kPgfnIPAUD2jc3CYeOBwjBY8MZ9RLRuNSay/HzjPwBFqeO2/RuMzX7K8g0erURBFTOKL+5ZLQvFZxFSYdcAyGhgWEDuHQIDyk+TpaGC7ERyXhWNuBvoBncFQhvE/tunCkRUGxgJGqmIEPik/JMOFZhXgT3JVi3PSrJOkovZmqmIJL0LD8w8ICFw6zb4Nbw47LNEhvqj7ajDhW3nvCdLgDsoIrD7QXZq6rrJ14sETGW++db4G3X1VnertKLFdgh+nxexxv943ze3DomLjvE+e+Ge7astC+4zD6keF8c3toMbV3bq/1VPs353ntNxl9xb7C5QUkq1wgN0GTUqpvCm7S+KUvkLXe2//8xVLbW03W+Ur9FmAAX/h8U2rI0qcAAAAASUVORK5CYII=";

		fullScreenButton.setDefaultForeground(fullScreenIcon);
		// Hidden at start; showMenu and hideMenu only change its enabled state.
		fullScreenButton.setVisibility(View.GONE);

		closeButton = SimpleButtonBase.bind(viewFinder.findView("zentania_btnCloseMiniApp"), context);
		closeButton.setDefaultForeground(new PictureDrawable(
				IconFactory.createCloseIcon(AppUtils.getWidthWithoutPadding(closeButton), AppUtils.getWidthWithoutPadding(closeButton), titleView.getCurrentTextColor(), AppUtils.convertDpToPx(3.5F, context))));
		closeButton.setPressedBackgroundColor(0x66FFFFFF);

		loadingView = viewFinder.findView("zentania_loading");
		// Detached right away so the sidebar starts without the loading view; showLoading re-adds
		// it on demand.
		appsArea.removeView(loadingView);
		loadingView.setVisibility(View.VISIBLE);

		sidebarContainer.setBackgroundColor(Color.TRANSPARENT);
		// Width wraps, height fills the screen. The window starts not touchable and not focusable;
		// enableTouches and makeFocusable clear those flags when the sidebar opens, and
		// FLAG_LAYOUT_NO_LIMITS lets a negative x push it off screen.
		sidebarParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// Sets the hidden private flag 0x40 on the sidebar window, where the field is available.
		Field privateFlagsField;

		try {
			privateFlagsField = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
			int flags = privateFlagsField.getInt(sidebarParams);
			flags = flags | 0x00000040;
			privateFlagsField.set(sidebarParams, flags);
		}
		catch (NoSuchFieldException e) {
			// Ignore
		}
		catch (IllegalAccessException e) {
			// Ignore
		}

		sidebarParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Starts one full display width to the left, off screen, until setSidebarWindowVisible
		// positions it.
		sidebarParams.x = -windowManager.getDefaultDisplay().getWidth();
		sidebarParams.y = 0;
		sidebarParams.layoutAnimationParameters = null;

		// Hosts all four SsaView items registered below, and is the one window in which their
		// slides and fades are drawn.
		bubbleWindowView = new BubbleWindow(context, new BubbleListener());
		sideTabView = new SideTabView(context, MessageHandlerBase.getMainHandler());
		// Side tab starts transparent and hidden; showSidebar fades it to alpha 120.
		sideTabView.setItemAlpha(0);
		sideTabView.setItemVisibility(View.INVISIBLE);
		registerSsaView(sideTabView);

		sidebarView = new SidebarView(context, MessageHandlerBase.getMainHandler());
		sidebarView.setItemVisibility(View.INVISIBLE);
		registerSsaView(sidebarView);

		// Bubble is 30dp; the hint is 1.25 times that wide, so at 2 pixels per dp the bubble is
		// 60px and the hint 75px.
		int bubbleSize = (int) AppUtils.convertDpToPx(30.f, context);
		bubbleView = new BubbleIconView(context, MessageHandlerBase.getMainHandler());
		bubbleView.setSize(bubbleSize);
		bubbleView.setItemVisibility(View.INVISIBLE);
		registerSsaView(bubbleView);

		sideTabHint = new SideTabHintView(context, MessageHandlerBase.getMainHandler());
		sideTabHint.setItemX(0);
		sideTabHint.setItemY(0);
		sideTabHint.setItemAlpha(0);
		sideTabHint.setItemWidth((int) (bubbleSize * 1.25f));
		sideTabHint.setItemVisibility(View.INVISIBLE);
		registerSsaView(sideTabHint);

		// Starts at 1x1 and not touchable; expandBubbleWindow grows it to full screen while any
		// item is visible, and enableTouches makes it touchable while the sidebar is open.
		bubbleWindowParams = new WindowManager.LayoutParams(
				1, 1,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		bubbleWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		bubbleWindowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		bubbleWindowView.setLayoutParams(bubbleWindowParams);
		windowManager.addView(bubbleWindowView, bubbleWindowParams);

		// Runs last because it needs the bubble size and replaces sidebarContainer with the window
		// layout.
		attachWindows();
	}

	/**
	 * The click does something only if currentMiniApp can navigate back; the button is disabled
	 * until showBackButton enables it. The cast fails if the view's params are not LinearLayout
	 * params, while the assert is checked only when assertions are on.
	 */
	private SimpleButtonBase createFaviconButton(View view) {
		SimpleButtonBase button = SimpleButtonBase.bind(view, context);

		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layout != null;
		Picture colorPicture = IconFactory.createColorIcon(AppUtils.getWidthWithoutPadding(button), AppUtils.getHeightWithoutPadding(button), 0xFF515151, context);

		button.setPressedBackgroundColor(0xFF555555);
		// Full alpha when disabled, so the favicon looks the same whether or not back navigation
		// is possible.
		button.setDisabledAlpha(255);
		button.setDefaultForeground(new PictureDrawable(colorPicture));
		button.setShouldBePressedUntilReleased(true);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.canNavigateBack(currentMiniApp.id)) {
					sidebarListener.onBackRequested();
					analytics.track("User", "Navigate Back", "Header");
				}
			}
		});
		return button;
	}

	/**
	 * Only styles the back button; it gets no click listener here.
	 */
	private SimpleButtonBase createBackButton(View view) {
		SimpleButtonBase button = SimpleButtonBase.bind(view, context);

		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layout != null;

		Picture icon = IconFactory.createBackIcon(
				AppUtils.getWidthWithoutPadding(button),
				AppUtils.getHeightWithoutPadding(button),
				titleView.getCurrentTextColor(), context);

		button.setPressedBackgroundColor(0xFF555555);
		button.setDefaultForeground(new PictureDrawable(icon));
		button.setShouldBePressedUntilReleased(true);
		return button;
	}

	/**
	 * Footer menu button that toggles the overlay on finger down rather than on release.
	 */
	private SimpleButtonBase createMenuButton(View view) {
		SimpleButtonBase button = SimpleButtonBase.bind(view, context);

		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layout != null;

		Picture icon = IconFactory.createColorIcon(
				AppUtils.getWidthWithoutPadding(button),
				AppUtils.getHeightWithoutPadding(button),
				0xFF515151, context);

		Picture backgroundIcon = IconFactory.createBackgroundIcon(layout.width, layout.height, 0xFFDEDEDE, context);

		button.setDefaultBackgroundDrawable(new PictureDrawable(backgroundIcon));
		button.setPressedBackgroundColor(0xFFDDDDDD);
		button.setDefaultForeground(new PictureDrawable(icon));
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (toggleMenu()) {
						analytics.track("User", "Sidebar Menu Open", "Footer Menu");
					} else {
						analytics.track("User", "Sidebar Menu Close", "Footer Menu");
					}
					// Consuming ACTION_DOWN means the button's own click handling does not see the
					// gesture.
					handled = true;
				}
				return handled;
			}
		});

		return button;
	}

	/**
	 * Header menu button used in landscape. It reads menuButton's foreground for its pressed
	 * state, so createMenuButton must run first.
	 */
	private SimpleButtonBase createHeaderMenuButton(View view) {
		SimpleButtonBase button = SimpleButtonBase.bind(view, context);

		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) button.getLayoutParams();
		assert layout != null;

		Picture icon = IconFactory.createColorIcon(
				AppUtils.getWidthWithoutPadding(button),
				AppUtils.getHeightWithoutPadding(button),
				0xFFDEDEDE, context);

		Picture backgroundIcon = IconFactory.createMenuIcon(
				layout.width,
				layout.height,
				0xFF515151, context);

		button.setDefaultBackgroundDrawable(new PictureDrawable(backgroundIcon));
		button.setPressedBackgroundColor(0xFFDDDDDD);
		button.setDefaultForeground(new PictureDrawable(icon));
		button.setPressedForeground(menuButton.getDefaultForeground());
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (toggleMenu()) {
						analytics.track("User", "Sidebar Menu Open", "Header Menu");
					} else {
						analytics.track("User", "Sidebar Menu Close", "Header Menu");
					}
				}
				// Returns false for every action, so unlike the footer button the button's own
				// touch handling still receives the events.
				return false;
			}
		});
		return button;
	}

	private void showBackButton() {
		backButton.setVisibility(View.VISIBLE);
		faviconButton.setEnabled(true);
	}

	private void hideBackButton() {
		backButton.setVisibility(View.GONE);
		faviconButton.setEnabled(false);
	}

	/**
	 * Handles the overlay when the icon is clicked.
	 *
	 * @return TRUE if the overlay was newly opened,
	 *         FALSE if the overlay was closed.
	 */
	private boolean toggleMenu() {
		boolean opened;

		if (overlayShown) {
			sidebarListener.onMenuCloseRequested();
			opened = false;
		}
		else {
			sidebarListener.onMenuOpenRequested();
			opened = true;
		}
		return opened;
	}

	/**
	 * Touches inside the overlay bounds close the menu on finger down; others are forwarded to the
	 * sidebar container. The bounds use the params x and y as left and top and width and height as
	 * right and bottom.
	 */
	private void createOverlay() {
		sidebarOverlay = new SidebarOverlay(overlayListener, context);

		sidebarOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RectF bounds = new RectF(overlayParams.x, overlayParams.y, overlayParams.width, overlayParams.height);
				boolean handled = false;

				if (bounds.contains(event.getRawX(), event.getRawY())) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						sidebarListener.onMenuCloseRequested();
						handled = true;
					}
				}
				else {
					sidebarContainer.dispatchTouchEvent(event);
				}

				return handled;
			}
		});
		// Placeholder params with zero size and y set to the visible footer height; showMenu
		// overwrites width, height, y and gravity before each add.
		overlayParams = new WindowManager.LayoutParams(
				0, 0, 0,
				getVisibleFooterHeight(),
				AppUtils.getOverlayType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
	}

	/**
	 * Footer mode anchors the overlay at the bottom above the footer, at 0.7 alpha, and slides in
	 * the alt menu; header mode anchors it below the header, opaque. With content height 1600 and
	 * footer 120, the overlay is 1480 high at y 120 from the bottom.
	 */
	void showMenu() {
		if (sidebarOverlay == null) {
			createOverlay();
		}

		if (altMenuView.getChildCount() == 0) {
			createAltMenu();
		}

		// Close and full-screen are disabled while the menu is open and re-enabled by hideMenu.
		closeButton.setEnabled(false);
		fullScreenButton.setEnabled(false);
		float windowAlpha = 0.7F;

		overlayParams.width = sidebarContentWidth;
		overlayParams.gravity = Gravity.LEFT;

		if (footerMode) {
			overlayParams.gravity |= Gravity.BOTTOM;
			overlayParams.y = getFooterHeight();
			overlayParams.height = sidebarContentHeight - getFooterHeight();
		}
		else {
			overlayParams.gravity |= Gravity.TOP;
			overlayParams.y = getHeaderHeight();
			overlayParams.height = sidebarContentHeight - getHeaderHeight();
			windowAlpha = 1.0F;
		}

		// WindowManager rejects adding a view that is already attached, so any previous attachment
		// is removed first.
		if (sidebarOverlay.getParent() != null) {
			windowManager.removeViewImmediate(sidebarOverlay);
		}

		windowManager.addView(sidebarOverlay, overlayParams);
		overlayShown = true;
		updateMenuButtons();
		refreshOverlay();
		// Clears any removal marker left from an earlier menu session.
		sidebarOverlay.setPendingRemoveId(0L);
		sidebarOverlay.setTopOffset(getHeaderHeight());
		sidebarOverlay.show(windowAlpha, overlayParams.gravity);

		if (footerMode) {
			showAltMenuAnimated();
		}
	}

	/**
	 * @param animated - perform animated close.
	 */
	void hideMenu(boolean animated) {
		if (overlayShown) {
			overlayShown = false;
			closeButton.setEnabled(true);
			fullScreenButton.setEnabled(true);
			updateMenuButtons();

			if (animated) {
				// The animated path removes the overlay only once the fade completes; the callback
				// checks attachment because the overlay may already have been removed.
				sidebarOverlay.hideAnimated(new Runnable() {
					@Override
					public void run() {
						if (sidebarOverlay != null && sidebarOverlay.getParent() != null) {
							windowManager.removeView(sidebarOverlay);
						}
					}
				});
			}
			else if (sidebarOverlay.getParent() != null) {
				windowManager.removeView(sidebarOverlay);
			}

			hideAltMenu(animated);

			if (pendingMiniAppId != 0L) {
				miniAppSelectListener.onMiniAppCloseRequested(pendingMiniAppId);
				restoreHeader();
				pendingMiniAppId = 0L;
			}
		}
	}

	/**
	 * Chooses among three cases. With a removal already pending and exactly two apps, the tapped
	 * app is closed and the menu closed, which also sends the pending removal. Tapping the current
	 * app with more than one app holds it back, dims the header and marks it in the overlay.
	 * Anything else is closed at once.
	 */
	void requestRemoveMiniApp(long appId) {
		if (this.pendingMiniAppId != 0L && getMiniAppCount() == 2) {
			miniAppSelectListener.onMiniAppCloseRequested(appId);
			sidebarListener.onMenuCloseRequested();
		} else if (appId == currentMiniApp.id && getMiniAppCount() > 1) {
			this.pendingMiniAppId = appId;
			dimHeader();
			sidebarOverlay.setPendingRemoveId(appId);
			refreshOverlay();
		} else {
			miniAppSelectListener.onMiniAppCloseRequested(appId);
		}
	}

	/**
	 * Title drops to alpha 80 of 255 and the favicon to 128, showing the current app is about to
	 * be removed.
	 */
	private void dimHeader() {
		if (titleView.getTextColors() != null) {
			titleView.setTextColor(titleView.getTextColors().withAlpha(80));
		}

		faviconButton.setViewAlpha(128);
	}

	private void restoreHeader() {
		if (titleView.getTextColors() != null) {
			titleView.setTextColor(titleView.getTextColors().withAlpha(255));
		}

		faviconButton.setViewAlpha(255);
	}

	/**
	 * Builds the single 45dp alt menu button. Its click sends the fixed id -1001 to
	 * miniAppRemoveListener rather than a MiniApp id. The width animation takes
	 * sidebarContentWidth as it is when the menu is first shown.
	 */
	private void createAltMenu() {
		SimpleButtonBase button = SimpleButtonBase.create(context);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) AppUtils.convertDpToPx(45.0F, context), (int) AppUtils.convertDpToPx(45.0F,
				context));
		buttonParams.leftMargin = buttonParams.rightMargin = (int) AppUtils.convertDpToPx(5.0F, context);
		button.setPadding((int) AppUtils.convertDpToPx(5.0F, context), (int) AppUtils.convertDpToPx(5.0F, context), (int) AppUtils.convertDpToPx(5.0F, context), (int) AppUtils.convertDpToPx(5.0F, context));
		button.setLayoutParams(buttonParams);
		String settingsIcon = "iVBORw0KGgoAAAANSUhEUgAAADoAAAA6CAYAAADhu0ooAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo4MkZFRDc1QUVCM0ZFMzExOEU4RjkwNUVEQ0Q1RTM5NyIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo0OUY3RDJGQjNGRUUxMUUzOUI0M0NCQUE1ODNDRUVGQSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo0OUY3RDJGQTNGRUUxMUUzOUI0M0NCQUE1ODNDRUVGQSIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M2IChXaW5kb3dzKSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjg0RkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjgyRkVENzVBRUIzRkUzMTE4RThGOTA1RURDRDVFMzk3Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+AvEaXAAABWhJREFUeNrUW39oVWUYPue6GdaGFRT90a+VlCBBVqu0ZMMc+k/ELkoJyVZ/FIRrUmRwy6BAW0ngigSzSMwF4ZohMhAyLRdoXaMVUqMuK38keQMZ+GuTuZ6XPQcu457vvN/5zhmeFx7Yvef93u99zv3O973P9535ra2t3jTYk0AncC8wi99dAH4GuoEv4gbu6+tT+dVMA8l3gLVVvhfCC4j7gFfTTCKXMsnFISSn2lr6Zpbosyn5XnFE707JN3WitcAMC/+rUvKdwVwSJ7ocKAKjwBhwEFjiTb9Jn98xB8mlmM/nlydFdD2wE7gf8NnmUWAv0GFoN6tiKdFYlH8H+1zEHHzmtBNk17sS7QIKhrbdXB8Dk86XATuA08AcC6Li+y/bLmWswDrZV1i+BZDtMgX3DQXDC8CHigQngJeAYeANrolJ2E/AW8AdwHtTiIfZiyggPrAheg1wEpjtZctGgJtB9qx26D6cQZIec37I5hm91suuzbYhejTDRI/aEP0d+DqDJPfh+RyyXV6eAY5liKTk2h5Hpp0AmoEDwK2OSZSBAY6UM/zuOmAui48bEiDZjF/zRFw9OuxA9jKwG3gf+Jafw0ZVEyufJ2LU3wHJYdcSUAJsjDEhPALIIr3fQDK4IeKTZxvbifDdKJJaouKz2qLjXuBB4FCMIXiIbXst2nSg/MslQTRvoRV7gKeA8w7P23nG6LHQsfkkiLYpO/yBuwTjCcyg44x1WOnf5kpUKqQWRUej7GwsweVijMvFqMK3BcPXWM1Vzrp3Ak8Dd1Wo9xuVyv8jLh0mm8v49/Dzr5RkpnZybYuoEsXuxFcge5qfLwF/AJ9hoipVqpfnuQzMjHHnJyil/jJse2wAXq6yDTNOCVYwDPnbgVLM/a0xSrctQlTWyW+Ueq+afc9FP8w2TRHn1UxE9RrD9QEuPV7MH2Kx3KXXHEh6vElhNl8x7Dz6zI/ZR5QJt0KO2jNxtUBrV95E31SnJqCmFgjROscg/xiuNVrEMfmecsyxLokN7AnlrB5lNRFlopPlElj7TCNi0CLOLzH7UM2+OcX6F2WmLc3PLeL0xOxDY0NC9GPHIAsN1/YrC/Re+oZOJo45bhWim4FdDkGWRlRPbRHxd0XUqhJ7mUN+En9zDSuSFcBznOLnVCwJtYrn43q232FQI6IuHgdWAfMqloztwJ6I+CvYR5SdZekXTJB/AtukPEVlNO5HHO3fAvytWAuHWMNeSngfqJY1cZRMFGK3gdDxuOrlOOWXRhMWUtjwKii18GETSa0e1U5W6xyfpWrP/jql7ydJCG+Z9ssKP1EmXwKPJUBSYvR5ukPn/zS7ERqi8ppMlzLBq4F+FulxhIJPpdPPWBp7G8P2QhJEpfMGi2RnUnaJtGqyaNfENpssdXEDBLfvStRn0qtj/DpSSBxg5SUjQnTvTewzx7+bee03+i6M0Y/k1h1F1rS8BCQ7vGyYHAB3YhhP2P6iazJE0mOur9gOXamG3vSyZ69jCNfZEJUiuj6DROvDBEDO0CCrVm9DdDDDRAdtiJa4aGvtiDe5m1hOMOEyYx6xaNMfbFjbzLrtJKwhKccWG1hYSGVTdCBYZIwGxmxRki1RaloXDGUu6CUFyeAU+5w3uePfSF1r82rAMbZpZIxz/P6MgqzkKIfBJ+NWRnJULu/eHaxybc8UktU6H7EgOmK4qQHZ3VWuSW6LTMf6YprtyFOsQ+VIQA5pL7MmLU7zJCNk5ej/AW/yCER+pB8ll7BqyJZooOAHCBsbTcG3WHmTtf88kPYb2EMp+Vpb2kQ/Tcn3iiO6z9O90bKRvpklKib/6rHSm3wf4WLF9xf53UpP9y8jTva/AAMAqZxHLmd9tPAAAAAASUVORK5CYII=";
		button.setDefaultForeground(settingsIcon);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miniAppRemoveListener.onMiniAppRemoveRequested(-1001L);
			}
		});
		altMenuView.addView(button);
		altMenuAnimation = new WidthAnimation(altMenuView, sidebarContentWidth);
	}

	private void showAltMenuAnimated() {
		showAltMenu(true);
	}

	/**
	 * The animated path starts the expansion after an ANIM_DURATION_MS delay; the instant path
	 * jumps to the expanded width. altMenuShown is set at once in both cases.
	 */
	private void showAltMenu(boolean animated) {
		if (animated) {
			altMenuAnimation.setExpanding();
			altMenuAnimation.setDuration(ZentaniaMainUI.ANIM_DURATION_MS);
			altMenuAnimation.setStartOffset(ZentaniaMainUI.ANIM_DURATION_MS);
			altMenuView.startAnimation(altMenuAnimation);
		}
		else {
			altMenuView.clearAnimation();
			if (altMenuView.getLayoutParams() != null) {
				altMenuView.getLayoutParams().width = altMenuAnimation.getExpandedWidth();
				altMenuView.requestLayout();
			}
		}

		altMenuShown = true;
	}

	/**
	 * Animated collapse sets no duration, so it runs with whatever duration was last set on the
	 * animation. The instant path does not touch altMenuAnimation, so takeSnapshot can call it
	 * before the alt menu exists.
	 */
	private void hideAltMenu(boolean animated) {
		if (animated) {
			altMenuAnimation.setCollapsing();
			altMenuAnimation.setStartOffset(ZentaniaMainUI.ANIM_DURATION_MS);
			altMenuView.startAnimation(altMenuAnimation);
		}
		else {
			altMenuView.clearAnimation();
			if (altMenuView.getLayoutParams() != null) {
				altMenuView.getLayoutParams().width = 0;
				altMenuView.requestLayout();
			}
		}

		altMenuShown = false;
	}

	/**
	 * Keeps both menu buttons shown as pressed exactly while the overlay is shown.
	 */
	private void updateMenuButtons() {
		if (menuButton != null) {
			menuButton.setPressed(overlayShown);
		}

		if (headerMenuButton != null) {
			headerMenuButton.setPressed(overlayShown);
		}
	}

	/**
	 * Runs later on the handler and checks overlayShown again at that time, so a menu closed in
	 * between is not refilled.
	 */
	private void refreshOverlay() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (sidebarOverlay != null && overlayShown) {
					ArrayList<MiniAppSession> miniApps = getMiniApps();
					sidebarOverlay.setMiniApps(miniApps);

					if (!footerMode) {
						sidebarOverlay.setDefaultMiniApp(defaultMiniApp);
					}
				}
			}
		});
	}

	/**
	 * Removes and re-adds the open overlay, with overlayParams temporarily set to the priority
	 * phone type, then restores TYPE_PHONE on overlayParams.
	 */
	private void reattachOverlay() {
		if (sidebarOverlay != null && overlayShown) {
			if (sidebarOverlay.getParent() != null) {
				windowManager.removeViewImmediate(sidebarOverlay);
			}

			overlayParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			windowManager.addView(sidebarOverlay, sidebarOverlay.getLayoutParams());
			overlayParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			sidebarOverlay.requestLayout();
		}
	}

	/**
	 * The delayed path hides the loading view after 2000ms, queued under loadingView so any later
	 * showLoading or hideLoading cancels it.
	 */
	void onContentShown(boolean delayed) {
		log("<151>");
		reattachOverlay();

		if (delayed) {
			handler.postOnce(new Runnable() {
				@Override
				public void run() {
					hideLoading();
				}
			}, 2000, loadingView);
		}
		else {
			hideLoading();
		}
	}

	void onContentLoading() {
		log("<152>");
		showLoading();
	}

	/**
	 * Index 0 places the loading view beneath the other appsArea children; clearing the queue
	 * stops a delayed hide from removing it again.
	 */
	public void showLoading() {
		if (loadingView.getParent() == null) {
			appsArea.addView(loadingView, 0);
		}

		handler.removeAllPostsFromQueue(loadingView);
	}

	public void hideLoading() {
		if (loadingView.getParent() != null) {
			appsArea.removeView(loadingView);
		}

		handler.removeAllPostsFromQueue(loadingView);
	}

	/**
	 * Acts on finger down with a click sound and haptic tap, and returns true for every action so
	 * the button's own click handling never runs.
	 */
	private void setupHideButton(FrameLayout hideButton) {
		SimpleButtonBase button = SimpleButtonBase.bind(hideButton, context);

		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) button.getLayoutParams();
		assert layout != null;

		Picture icon = IconFactory.createHideIcon(AppUtils.getWidthWithoutPadding(button), AppUtils.getHeightWithoutPadding(button), context);

		button.setDefaultForeground(new PictureDrawable(icon));

		Picture backgroundPicture = IconFactory.createShowIcon(layout.width, layout.height, context);

		PictureDrawable backgroundDrawable = new PictureDrawable(backgroundPicture);

		button.setDefaultBackgroundDrawable(backgroundDrawable);
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.playSoundEffect(SoundEffectConstants.CLICK);
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					sidebarListener.onSidebarCloseRequested(ClickSource.CLICK_HIDE_BUTTON);
					break;
				default:
					break;
				}

				return true;
			}
		});
	}

	/**
	 * Moves the layout's sidebar children into a ContentClipLayout so the window can paint the
	 * border strip and report size changes; it is added invisible until onFirstLayout.
	 */
	private void attachWindows() {
		log("<153>");

		FrameLayout contentLayout = new ContentClipLayout(context);

		contentLayout.setLayoutParams(sidebarParams);
		AppUtils.moveAllChildrenToNewParent(sidebarContainer, contentLayout);
		viewFinder.removeView(sidebarContainer);
		sidebarContainer = contentLayout;
		sidebarContainer.setVisibility(View.INVISIBLE);
		windowManager.addView(sidebarContainer, sidebarParams);

		// Touch window sized to the bubble, not touchable until BubbleView.setClickable(true)
		// clears the flag.
		bubbleParams = new WindowManager.LayoutParams(bubbleView.getBubbleWidth(), bubbleView.getBubbleHeight(), WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		bubbleParams.gravity = Gravity.LEFT | Gravity.TOP;
		AppUtils.detach(bubbleTouchView);
		bubbleTouchView = new BubbleView(context, windowManager);
		windowManager.addView(bubbleTouchView, bubbleParams);
		bubbleTouchView.resetBubble();

		// EdgeTouchView adds its own window in its constructor.
		edgeTouchView = new EdgeTouchView(context, sideTabHint, windowManager);
	}

	/*
			UTILITIES
		 */
	void destroy() {
		if (windowManager != null) {
			forceNotFocusable();

			if (sidebarContainer != null) {
				windowManager.removeView(sidebarContainer);
			}

			if (bubbleTouchView != null && bubbleTouchView.getParent() != null) {
				bubbleTouchView.setOnTouchListener(null);
				windowManager.removeView(bubbleTouchView);
			}

			if (edgeTouchView != null) {
				edgeTouchView.remove();
			}

			if (bubbleWindowView != null) {
				bubbleWindowView.release();

				if (bubbleWindowView.getParent() != null) {
					windowManager.removeView(bubbleWindowView);
				}
			}

			if (topHitArea != null) {
				windowManager.removeView(topHitArea);
			}

			if (bottomHitArea != null) {
				windowManager.removeView(bottomHitArea);
			}

			if (sidebarOverlay != null && sidebarOverlay.getParent() != null) {
				windowManager.removeView(sidebarOverlay);
			}
		}

		if (handler != null) {
			handler.finish();
			handler = null;
		}

		windowManager = null;
	}

	/**
	 * Adds the button in timestamp order, then refreshes an open overlay.
	 */
	void addMiniApp(MiniAppSession miniApp) {
		insertMiniAppButton(createMiniAppButton(miniApp), miniApp);
		refreshOverlay();
	}

	void setDefaultMiniApp(MiniAppSession miniApp) {
		defaultMiniApp = miniApp;
	}

	/**
	 * Appends when the bar is empty or the new timestamp is not before the last one; otherwise
	 * inserts before the first app with a later timestamp. With timestamps 1, 3, 5, inserting 4
	 * puts it at index 2, giving 1, 3, 4, 5; equal timestamps go after the existing ones.
	 */
	private void insertMiniAppButton(SimpleButtonBase button, MiniAppSession miniApp) {
		View lastView = miniAppIconBar.getChildAt(miniAppIconBar.getChildCount() - 1);

		log("<154>" + miniAppIconBar.getChildCount());
		// Keeps the icons ordered by their timestamps.
		if (miniAppIconBar.getChildCount() == 0 || (lastView != null && !miniApp.timestamp.before(((MiniAppSession) lastView.getTag()).timestamp))) {
			synchronized (syncLock) {
				log("<155>");
				miniAppIconBar.addView(button);
			}
		}
		else {
			boolean added = false;

			synchronized (syncLock) {
				for (int i = 0; i < miniAppIconBar.getChildCount() && !added; i++) {
					View current = miniAppIconBar.getChildAt(i);

					if (current != null) {
						MiniAppSession currentApp = (MiniAppSession) current.getTag();

						if (miniApp.timestamp.before(currentApp.timestamp)) {
							miniAppIconBar.addView(button, i);
							added = true;
						}
					}
				}
			}
		}
	}

	/**
	 * 45dp square button with 5dp margins and padding. The click reads the session from the tag at
	 * click time, so rebinding the button changes which app it selects.
	 */
	private SimpleButtonBase createMiniAppButton(MiniAppSession miniApp) {
		MiniAppIconView button = new MiniAppIconView(context);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) AppUtils.convertDpToPx(45.0F, context), (int) AppUtils.convertDpToPx(45.0F, context));
		buttonParams.leftMargin = buttonParams.rightMargin = (int) AppUtils.convertDpToPx(5.0F, context);

		button.setLayoutParams(buttonParams);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MiniAppSession tag = (MiniAppSession) v.getTag();

				if (tag != null && miniAppSelectListener != null) {
					analytics.track("User", "Navigate To MiniApp", "Footer");
					miniAppSelectListener.onMiniAppSelected(tag.id);
				}
			}
		});

		button.setPadding((int) AppUtils.convertDpToPx(5.0F, context), (int) AppUtils.convertDpToPx(5.0F, context),
				(int) AppUtils.convertDpToPx(5.0F, context),
				(int) AppUtils.convertDpToPx(5.0F, context));

		bindMiniAppButton(button, miniApp, true, true);
		return button;
	}

	/**
	 * BitmapFactory returns null for undecodable bytes, and that null is set as the icon; an
	 * exception leaves the previous icon. The badge shows only for counts above zero, and the tag
	 * is replaced with the given session each time.
	 */
	private void bindMiniAppButton(MiniAppIconView button, MiniAppSession miniApp, boolean setNotificationBadge, boolean refreshIcon) {
		if (refreshIcon && miniApp.info.icon != null) {
			try {
				Bitmap newIcon = BitmapFactory.decodeByteArray(miniApp.info.icon, 0, miniApp.info.icon.length);

				button.setDefaultForeground(newIcon);
				miniApp.iconBitmap = newIcon;
			}
			catch (Exception ignored) {
			}
		}

		if (setNotificationBadge) {
			button.setBadgeVisible(miniApp.info.notificationBadgeNumber > 0);
			button.setBadgeCount(miniApp.info.notificationBadgeNumber);
		}

		button.setTag(miniApp);
	}

	/**
	 * An id not in the bar is ignored. The immediate path skips the snapshot and overlay refresh.
	 */
	void removeMiniApp(long appId, boolean immediate) {
		synchronized (syncLock) {
			log("<156>" + appId + "<23>");

			int childIndex = indexOfMiniApp(appId);

			if (childIndex >= 0) { // Check if app present in list.
				miniAppIconBar.removeViewAt(childIndex);
			}

			if (!immediate) {
				scheduleSnapshot();
				refreshOverlay();
			}
		}
	}

	/**
	 * Null is ignored. Only persistent apps also update the bubble icon and hide the hint.
	 */
	void setCurrentMiniApp(MiniAppSession miniApp) {
		if (miniApp != null) {
			currentMiniApp = miniApp;
			updateHeader(miniApp);

			if (miniApp.persistent) {
				updateBubble(miniApp);
				hideHint();
			}
		}
	}

	/**
	 * The back button can appear only when the app has an icon. A snapshot is scheduled even when
	 * the session or its info is null.
	 */
	void updateHeader(MiniAppSession miniApp) {
		if (miniApp != null && miniApp.info != null) {
			if (miniApp.info.contentTitle != null) {
				titleView.setText(miniApp.info.contentTitle);
			}

			if (miniApp.info.icon != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(miniApp.info.icon, 0, miniApp.info.icon.length);
				faviconButton.setDefaultForeground(bitmap);
				faviconButton.setVisibility(View.VISIBLE);
				restoreHeader();

				if (AppUtils.canNavigateBack(miniApp.id)) {
					showBackButton();
				}
				else {
					hideBackButton();
				}
			}
			else { // we have no icon..
				faviconButton.setVisibility(View.GONE);
				hideBackButton();
			}

			if (miniApp.info.enabled) {
				closeButton.setVisibility(View.VISIBLE);
			}
			else {
				closeButton.setVisibility(View.GONE);
			}
		}

		scheduleSnapshot();
	}

	/**
	 * Without info the bubble icon is cleared; with info the touch window is invalidated so a
	 * self-drawn bubble picks up the new color and icon.
	 */
	void updateBubble(MiniAppSession miniApp) {
		if (bubbleView != null) {
			if (miniApp != null && miniApp.info != null) {
				bubbleView.setBubbleColor(miniApp.info.bubbleBackgroundColor);
				bubbleView.setIcon(miniApp.info.icon, true);
				bubbleTouchView.invalidate();
			}
			else {
				bubbleView.setIcon(null);
			}
		}
	}

	/**
	 * Clears the not-touchable flag on both the sidebar and bubble windows; the window updates are
	 * posted, not applied inline.
	 */
	void enableTouches() {
		sidebarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		bubbleWindowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		updateBubbleWindowLayout();
		updateSidebarLayout();
	}

	void disableTouches() {
		sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		bubbleWindowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		updateBubbleWindowLayout();
		updateSidebarLayout();
	}

	boolean isSidebarFocusable() {
		return (sidebarParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
	}

	/**
	 * Updates the window only when the flag actually changes; the else branch just logs.
	 */
	void makeFocusable() {
		if (!isSidebarFocusable()) {
			log("<157>");

			sidebarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateSidebarLayout();
		} else {
			log("<158>");
		}
	}

	void makeNotFocusable() {
		if (isSidebarFocusable()) {
			log("<159>");

			sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateSidebarLayout();
		} else {
			log("<160>");
		}
	}

	/**
	 * Applies the window update inline instead of posting it, since destroy finishes the handler
	 * right afterwards.
	 */
	private void forceNotFocusable() {
		log("<161>");

		sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		if (windowManager != null && sidebarContainer != null && sidebarParams != null) {
			windowManager.updateViewLayout(sidebarContainer, sidebarParams);
		}
	}

	/**
	 * overlayParams exists only after createOverlay, that is after the first showMenu.
	 */
	boolean isOverlayFocusable() {
		return (overlayParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
	}

	void makeOverlayFocusable() {
		if (!isOverlayFocusable()) {
			overlayParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateOverlayLayout();
		}
	}

	/**
	 * Adds two invisible probe windows. A size change on either posts onScreenSizeChanged through
	 * postOnce with the shared runnable as key, so both probes changing together lead to one
	 * recompute.
	 */
	void addSizeProbes() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 1, 0, 0,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		final Runnable relocateBubble = new Runnable() {
			@Override
			public void run() {
				onScreenSizeChanged();
			}
		};
		// Full-width probe; its width is the usable screen width.
		topHitArea = new View(context) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				if (handler != null) {
					handler.postOnce(relocateBubble, relocateBubble);
				}
			}
		};

		windowManager.addView(topHitArea, layoutParams);
		layoutParams.width = 1;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Full-height probe; its height is the usable screen height.
		bottomHitArea = new View(context) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				if (handler != null) {
					handler.postOnce(relocateBubble, relocateBubble);
				}
			}
		};
		windowManager.addView(bottomHitArea, layoutParams);
	}

	private void setupLayoutObserver() {
		// The observer callback runs onLayoutChanged and then addSizeProbes.
		observeLayout();
	}


	/*
			INIT METHODS
		 */
	void createSsaListener() {
		ssaListener = new SsaView.SsaListener() {
			@Override
			public void onVisibilityChanged(SsaView view, boolean visible) {
				log("<27>" + view.getClass().getSimpleName() + "<25>" + visible + "<162>" + isBubbleWindowFullScreen() + "<163>" + bubbleWindowView.hasVisibleItems());

				if (visible) {
					expandBubbleWindow();
				}
				else if (!bubbleWindowView.hasVisibleItems()) {
					scheduleShrinkBubbleWindow();
				}

				if (view == sideTabHint) {
					edgeTouchView.setShown(visible);
				}
			}

			@Override
			public void onSlideStarted(SsaView view, int dx, int dy) {
				if (view == bubbleView) {
					log("<164>" + sideTabOpen);

					updateBubbleTouchPosition();
				}

				if (view == sidebarView) {
					log("<165>" + sidebarParams.x);

					if (sidebarOpenState) {
						setSidebarWindowVisible(true);
						analytics.trackScreen("Side Bar");
					}
					else {
						sidebarView.setItemVisibility(View.INVISIBLE);
						sideTabView.setItemVisibility(View.INVISIBLE);
					}
				}
				else if (view == sideTabHint) {
					edgeTouchView.updatePosition();
				}
			}

			@Override
			public void onPressStarted(SsaView view) {
				log("<166>" + view.getClass().getSimpleName());

				if (view == bubbleView) {
					log("<167>");
					updateBubbleTouchPosition();
				}
			}

			@Override
			public void onPressEnded(SsaView view) {
				log("<168>" + view);

				if (!view.isAnimating()) {
					log("<169>" + view);

					if (view == bubbleView) {
						bubbleTouchView.updateVisibility();
					}
				}
				else {
					log("<170>" + view);
				}
			}

			@Override
			public void onSlideStopped(SsaView view, int dx) {
			}

			@Override
			public void onAlphaChanged(SsaView view, int alpha) {
			}

			@Override
			public void onMoved(SsaView view, int dx, int dy) {
				if (view == sideTabHint) {
					edgeTouchView.updateBounds();
				}
			}
		};
	}

	/**
	 * A remove while the menu is open goes through requestRemoveMiniApp and may be held back;
	 * otherwise the app is closed at once.
	 */
	private void setupListeners() {
		overlayListener = new SidebarOverlay.Listener() {
			@Override
			public void onBackClick() {
				sidebarListener.onBackRequested();
			}

			@Override
			public void onMiniAppSelected(long appId) {
				miniAppSelectListener.onMiniAppSelected(appId);
				analytics.track("User", "Navigate To MiniApp", "Menu");
			}

			@Override
			public void onMiniAppRemoved(long appId) {
				if (overlayShown) {
					requestRemoveMiniApp(appId);
					analytics.track("User", "Remove MiniApp", "Menu");
				}
				else {
					miniAppSelectListener.onMiniAppCloseRequested(appId);
					analytics.track("User", "Remove MiniApp", "Header");
				}
			}
		};

		sidebarContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Closes an open sidebar when the finger lands right of the content panel, or
					// when x plus y is zero, such as an event reported at (0,0).
					if (sidebarOpenState && (event.getX() > contentView.getWidth() || event.getX() + event.getY() == 0.0F)) {
						sidebarListener.onSidebarCloseRequested(ClickSource.CLICK_OUTSIDE);
						handled = true;
					}
					break;
				default:
					break;
				}
				return handled;
			}
		});

		// Same outside-tap check on the bubble window, which covers the screen while any item is
		// visible.
		bubbleWindowView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean processed = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (sidebarOpenState && (event.getX() > contentView.getWidth() || event.getX() + event.getY() == 0.0F)) {
						log("<171>");

						sidebarListener.onSidebarCloseRequested(ClickSource.CLICK_OUTSIDE);
						processed = true;
					}

					break;
				default:
					break;
				}

				return processed;
			}
		});

		sidebarContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				log("<172>" + hasFocus + "<23>");
			}
		});

		// Empty child whose window-focus callback hides the soft keyboard and resyncs the menu
		// buttons each time the sidebar window gains or loses focus.
		FrameLayout focusView = new FrameLayout(context) {
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				super.onWindowFocusChanged(hasWindowFocus);
				log("<173>" + hasWindowFocus + "<23>");

				AppUtils.hideSoftKeyboard(context, sidebarContainer);

				updateMenuButtons();
			}
		};
		sidebarContainer.addView(focusView);
		// The container must take focus for dispatchKeyEventPreIme in ContentClipLayout to receive
		// back key presses.
		sidebarContainer.setFocusable(true);
		sidebarContainer.setFocusableInTouchMode(true);
	}

	private void createSettingsView() {
		settingsView = new SettingsView(context
				, analytics);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		settingsView.setLayoutParams(params);
	}

	/**
	 * Created on first use and added on top of the other appsArea children; the screen is tracked
	 * once per attach.
	 */
	void showSettings() {
		if (settingsView == null) {
			createSettingsView();
		}

		if (settingsView.getParent() == null) {
			analytics.trackScreen("Settings Screen");
			appsArea.addView(settingsView);
		}
	}

	void hideSettings() {
		if (isSettingsShown()) {
			appsArea.removeView(settingsView);
		}
	}

	boolean isSettingsShown() {
		return settingsView != null && settingsView.getParent() != null;
	}

	/**
	 * The navigation listener is read here, once, so setNavigationListener must be called before
	 * the first showSearch to reach the view.
	 */
	private void createSearchView() {
		searchView = new SearchView(context
				, analytics);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		searchView.setLayoutParams(params);
		searchView.setNavigationListener(navigationListener);
	}

	/**
	 * onShown runs on every call, even when the view was already attached.
	 */
	void showSearch() {
		if (searchView == null) {
			createSearchView();
		}

		if (searchView.getParent() == null) {
			analytics.trackScreen("Search Screen");
			appsArea.addView(searchView);
		}

		searchView.onShown();
	}

	/**
	 * onHidden runs whenever the view exists, even if it was not attached.
	 */
	void hideSearch() {
		if (isSearchShown()) {
			appsArea.removeView(searchView);
		}

		if (searchView != null) {
			searchView.onHidden();
		}
	}

	boolean isSearchShown() {
		return searchView != null && searchView.getParent() != null;
	}


	/*
			SETTERS
		 */
	void setNavigationListener(SearchView.UrlListener listener) {
		navigationListener = listener;
	}


	/**
	 * Closes whichever MiniApp is current at click time.
	 */
	private void setupCloseButton() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miniAppSelectListener.onMiniAppCloseRequested(currentMiniApp.id);
			}
		});
	}


	private boolean isBubbleWindowFullScreen() {
		return bubbleWindowParams.width == WindowManager.LayoutParams.MATCH_PARENT
				&& bubbleWindowParams.height == WindowManager.LayoutParams.MATCH_PARENT;
	}

	private void cancelShrinkBubbleWindow() {
		// Drops any shrink queued under the "ssacv" key by scheduleShrinkBubbleWindow.
		handler.removeAllPostsFromQueue("ssacv");
	}

	/**
	 * Cancels a pending shrink first, then updates the window inline only if it is not already
	 * full screen.
	 */
	private void expandBubbleWindow() {
		cancelShrinkBubbleWindow();

		if (!isBubbleWindowFullScreen()) {
			log("<174>");
			bubbleWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			bubbleWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			windowManager.updateViewLayout(bubbleWindowView, bubbleWindowParams);
		}
	}

	private void shrinkBubbleWindow() {
		log("<175>");
		bubbleWindowParams.width = 1;
		bubbleWindowParams.height = 1;
		updateBubbleWindowLayout();
	}

	/**
	 * Shrinks one second later, keyed under "ssacv", and skips the shrink if the sidebar is open
	 * by then.
	 */
	private void scheduleShrinkBubbleWindow() {
		log("<176>");
		handler.postOnce(new Runnable() {
			@Override
			public void run() {
				if (!sidebarOpenState) {
					shrinkBubbleWindow();
				}
			}
		}, 1000, "ssacv");
	}


	/**
	 * A bubble tap closes an open sidebar or requests opening a closed one.
	 */
	private void onBubbleClick() {
		if (isSidebarOpen()) {
			sidebarListener.onSidebarCloseRequested(ClickSource.CLICK_BUBBLE);
		}
		else {
			sidebarListener.onSidebarOpenRequested();
		}
	}

	private void requestTransparentRegions() {
		if (bubbleWindowView != null) {
			ViewParent parent = bubbleWindowView.getParent();

			if (parent != null) {
				parent.requestTransparentRegion(bubbleTouchView);
				parent.requestTransparentRegion(sidebarContainer);
			}

			bubbleWindowView.redraw();
		}
	}


	/**
	 * The window is moved off screen first. The animated path slides the sidebar item out and
	 * fades the tab, reporting onSidebarHidden when the slide ends; the instant path reports at
	 * once.
	 */
	private void hideSidebar(boolean animated) {
		setSidebarWindowVisible(false);

		if (animated) {
			sidebarView.setItemVisibility(View.VISIBLE);
			sideTabView.fadeTo(0, ANIM_DURATION_MS);
			sidebarView.slideTo(-sidebarWidthPx, ANIM_DURATION_MS, new AnimationCallback(handler) {
				@Override
				void onFinished() {
					sidebarCallbacks.onSidebarHidden();
				}
			});
			log("<177>");
		}
		else {
			sidebarView.setItemVisibility(View.INVISIBLE);
			setSidebarViewVisible(false);
			sideTabView.setItemAlpha(0);
			sideTabView.setItemVisibility(View.INVISIBLE);
			sidebarCallbacks.onSidebarHidden();
		}
	}

	/**
	 * The animated path only starts the slide and fade; the real window is moved on screen by the
	 * SSA slide callback. The side tab settles at alpha 120 of 255.
	 */
	private void showSidebar(boolean animated) {
		if (animated) {
			bubbleWindowView.setVisibility(View.VISIBLE);
			sidebarView.setItemVisibility(View.VISIBLE);
			sideTabView.setItemVisibility(View.VISIBLE);
			sidebarView.slideTo(0, ANIM_DURATION_MS);
			sideTabView.fadeTo(120, ANIM_DURATION_MS);
		}
		else {
			setSidebarWindowVisible(true);
			if (bubbleWindowView.getVisibility() != View.VISIBLE) {
				bubbleWindowView.setVisibility(View.VISIBLE);
			}
			setSidebarViewVisible(true);
			sideTabView.setItemAlpha(120);
			analytics.trackScreen("Side Bar");
		}
	}

	/**
	 * Off screen uses the larger of width and height, so the panel stays hidden across rotations:
	 * on a 1080x1920 screen x becomes -1920.
	 */
	private void setSidebarWindowVisible(boolean visible) {
		if (visible) {
			sidebarParams.x = 0;
		}
		else {
			sidebarParams.x = -Math.max(sidebarWidthPx, sidebarHeightPx);
		}
		updateSidebarLayout();
	}

	private void setSidebarViewVisible(boolean visible) {
		if (visible) {
			sidebarView.setItemX(0);
		}
		else {
			sidebarView.setItemX(-Math.max(sidebarWidthPx, sidebarHeightPx));
		}
	}

	void showBubbleOverlay(int alpha, boolean darken) {
		if (bubbleView != null) {
			bubbleView.setOverlayAlpha(alpha);
			bubbleView.showOverlay(true, darken);
			bubbleTouchView.invalidate();
		}
	}

	void hideBubbleOverlay() {
		if (bubbleView != null) {
			bubbleView.showOverlay(false);
		}
	}


	/**
	 * Sidetab/SidebarView
	 */
	private void openSideTab() {
		sideTabOpen = true;
		bubbleTouchView.hide();

		if (bubbleTouchView.isBubbleVisible()) {
			bubbleView.setItemVisibility(View.VISIBLE);
		}

		bubbleTouchView.updateClickable();
		hideHint();
		analytics.trackScreen("Side Tab");
	}

	/**
	 * Skipped while the bubble is held. The hint fades in over 800ms, then fades back out using
	 * the same time and HINT_HIDE_MS, and ends invisible.
	 */
	private void showHint(final String text) {
		if (!bubbleTouchView.isPressed()) {
			sideTabHint.setText(text);
			sideTabHint.setItemVisibility(View.VISIBLE);
			sideTabHint.moveTo(bubbleView.getPositionX(), bubbleView.getPositionY());
			sideTabHint.fadeTo(255, SHOW_HINT_TIME_MILLIS, new AnimationCallback(handler) {
				@Override
				void onFinished() {
					sideTabHint.fadeTo(sideTabHint.getItemAlpha(), 0, SHOW_HINT_TIME_MILLIS, HINT_HIDE_MS, new AnimationCallback(handler) {
						@Override
						void onFinished() {
							sideTabHint.setItemVisibility(View.INVISIBLE);
						}
					});
				}
			});
		}
	}

	/**
	 * Only fades a hint that is visible; it ends invisible after 300ms.
	 */
	void hideHint() {
		if (sideTabHint.getItemVisibility() == View.VISIBLE) {
			sideTabHint.fadeTo(0, HIDE_HINT_TIME_MILLIS, new AnimationCallback(handler) {
				@Override
				void onFinished() {
					sideTabHint.setItemVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Ignored while the finger is on the bubble. After the fade-in, or at once when not animated,
	 * drawing returns to the touch window unless a press started meanwhile.
	 */
	void showSideTab(boolean animated) {
		log("<178>");

		if (bubbleTouchView.isPressed()) {
			log("<179>");
			// Ignore.
		}
		else {
			openSideTab();
			AnimationCallback callback = new AnimationCallback(handler) {
				@Override
				public void onFinished() {
					if (!bubbleTouchView.isPressed()) {
						bubbleTouchView.show();
					}
				}
			};

			if (animated) {
				bubbleView.fadeIn(SHOW_BUBBLE_ALPHA_TIME_MS, callback);
			}
			else {
				bubbleView.setItemAlpha(255);
				resetBubblePosition();
				callback.onFinished();
			}
		}
	}

	/**
	 * Like showSideTab, but fadeIn is told whether the tab was closed before, drawing returns to
	 * the touch window only after HINT_HIDE_MS, and the hint text is shown.
	 */
	void showSideTabWithHint(final String hintText) {
		log("<180>");

		if (bubbleTouchView.isPressed()) {
			log("<179>");
			// Ignore.
		}
		else {
			boolean wasOpen = sideTabOpen;
			openSideTab();
			bubbleView.fadeIn(SHOW_BUBBLE_ALPHA_TIME_MS, !wasOpen, new AnimationCallback(handler) {
				@Override
				public void onFinished() {
					if (!bubbleTouchView.isPressed()) {
						bubbleView.scheduleHide(HINT_HIDE_MS, new AnimationCallback(handler) {
							@Override
							public void onFinished() {
								if (!bubbleTouchView.isPressed()) {
									bubbleTouchView.show();
								}
							}
						});
					}
				}
			});
			edgeTouchView.updateBounds();
			showHint(hintText);
		}
	}

	/**
	 * Same as showSideTabWithHint without a hint, handing the bubble back after AUTO_HIDE_MS.
	 */
	void peekSideTab() {
		log("<181>");

		if (bubbleTouchView.isPressed()) {
			log("<179>");
			// Ignore.
		}
		else {
			boolean wasOpen = sideTabOpen;
			openSideTab();
			bubbleView.fadeIn(SHOW_BUBBLE_ALPHA_TIME_MS, !wasOpen, new AnimationCallback(handler) {
				@Override
				public void onFinished() {
					if (!bubbleTouchView.isPressed()) {
						bubbleView.scheduleHide(AUTO_HIDE_MS, new AnimationCallback(handler) {
							@Override
							public void onFinished() {
								if (!bubbleTouchView.isPressed()) {
									bubbleTouchView.show();
								}
							}
						});
					}
				}
			});
		}
	}


	/**
	 * @param animated - true for animated transitions. False for instant change.
	 */
	void hideSideTab(boolean animated) {
		log("<182>");
		sideTabOpen = false;
		bubbleTouchView.updateClickable();

		AnimationCallback callback = new AnimationCallback(handler) {
			@Override
			public void onFinished() {
				bubbleView.setItemVisibility(View.INVISIBLE);
				bubbleTouchView.resetBubble();
				resetBubblePosition();
			}
		};

		if (animated) {
			bubbleTouchView.hide();
			bubbleView.fadeOut(HIDE_BUBBLE_SIDETAB_DEFAULT_TIME_MS, callback);
		}
		else {
			bubbleView.setItemAlpha(0);
			callback.onFinished();
		}
	}

	/**
	 * A touch on the edge strip hides the hint and, when the bubble is not held, lets it settle.
	 */
	void onEdgeTouched() {
		hideHint();

		if (!bubbleTouchView.isPressed()) {
			bubbleView.settle();
		}
	}


	/**
	 * SIDEBAR SHOW/HIDE MANAGEMENT
	 */
	void openSidebar() {
		log("<183>");
		sidebarOpenState = true;
		showSidebar(true);
		enableTouches();
		makeFocusable();
		showLoading();
		AppUtils.hideSoftKeyboard(context, sidebarContainer);
	}

	/**
	 * State is cleared first so a later scheduled shrink of the bubble window is not skipped.
	 */
	void closeSidebar(boolean animated) {
		log("<184>");
		sidebarOpenState = false;
		hideSidebar(animated);
		makeNotFocusable();
		disableTouches();
		hideLoading();
		AppUtils.hideSoftKeyboard(context, sidebarContainer);
	}


	private void observeLayout() {
		// The callback does nothing once destroy has nulled the handler.
		AppUtils.observeLayout(context, sidebarContainer, handler, new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					onLayoutChanged();
					addSizeProbes();
				}
			}
		});
	}


	/*
			LAYOUT MODIFIERS FROM HERE
		 */

	private void updateSidebarLayout() {
		handler.postOnce(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && sidebarContainer != null && sidebarParams != null) {
					log("<185>");
					windowManager.updateViewLayout(sidebarContainer, sidebarParams);
				}
			}
		});
	}


	/**
	 * Keyed on bubbleWindowParams, so updates requested close together can share one pending post.
	 */
	private void updateBubbleWindowLayout() {
		handler.postOnce(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && bubbleWindowView != null && bubbleWindowParams != null) {
					windowManager.updateViewLayout(bubbleWindowView, bubbleWindowParams);
				}
			}
		}, bubbleWindowParams);
	}

	/**
	 * Applied only while the overlay is attached.
	 */
	private void updateOverlayLayout() {
		handler.postOnce(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && sidebarOverlay != null && overlayParams != null && sidebarOverlay.getParent() != null) {
					windowManager.updateViewLayout(sidebarOverlay, overlayParams);
				}
			}
		});
	}

	private void registerSsaView(SsaView ssaView) {
		// ssaListener must exist before any item is registered, which is why init creates it
		// before the views.
		assert ssaListener != null;
		ssaView.setSsaListener(ssaListener);
		bubbleWindowView.addMenuItem(ssaView);
	}

	/**
	 * Uses a plain post, so every position change queues its own update.
	 */
	private void updateBubbleTouchLayout() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && bubbleTouchView != null && bubbleParams != null) {
					windowManager.updateViewLayout(bubbleTouchView, bubbleParams);
					log("<186>" + bubbleParams.x + "<25>" + bubbleParams.y + "<23>");
				}
			}
		});
	}

	/**
	 * Each of these four setters caches the size, writes it into the view's params when present,
	 * and posts a sidebar window update.
	 */
	private void setSidebarContainerWidth(int width) {
		sidebarContainerWidth = width;
		ViewGroup.LayoutParams layoutParams = sidebarContainer.getLayoutParams();

		if (layoutParams != null) {
			layoutParams.width = sidebarContainerWidth;
		}
		updateSidebarLayout();
	}

	private void setSidebarContentWidth(int width) {
		sidebarContentWidth = width;
		ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();

		if (layoutParams != null) {
			layoutParams.width = sidebarContentWidth;
		}
		updateSidebarLayout();
	}

	private void setSidebarContainerHeight(int height) {
		sidebarContainerHeight = height;
		ViewGroup.LayoutParams layoutParams = sidebarContainer.getLayoutParams();

		if (layoutParams != null) {
			layoutParams.height = sidebarContainerHeight;
		}
		updateSidebarLayout();
	}

	private void setSidebarContentHeight(int height) {
		sidebarContentHeight = height;
		ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();

		if (layoutParams != null) {
			layoutParams.height = sidebarContentHeight;
		}
		updateSidebarLayout();
	}

	/**
	 * Retakes the snapshot only once the container reaches the size set for it and the content no
	 * longer matches the last snapshot. After a rotation from 1080 to 1920 wide, content 1536
	 * differs from a stored 864 and a new capture runs.
	 */
	private void onSidebarSizeChanged(int w, int h, int oldw, int oldh) {
		log("<187>" + w + "<25>" + h + "<25>" + oldw + "<25>" + oldh + "<23>");

		if (sidebarContainerWidth == w && sidebarContainerHeight == h) {
			if (sidebarContentHeight != snapshotHeight || sidebarContentWidth != snapshotWidth) {
				takeSnapshot();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void onScreenSizeChanged() {
		log("<188>" + windowManager.getDefaultDisplay().getWidth() + "<189>" + windowManager.getDefaultDisplay().getHeight() + "<190>" + sidebarContentWidth
				+ "<191>" + sidebarContentHeight);
		// True only before the first measurement, since sidebarWidthPx starts at 0.
		boolean wasFullSize = sidebarWidthPx == 0;

		sidebarWidthPx = topHitArea.getWidth();
		sidebarHeightPx = bottomHitArea.getHeight();

		float sidebarContainerWidth = SIDEBAR_RATIO * sidebarWidthPx;
		float hideButtonWidth = hideSidebarButton.getLayoutParams() != null ? hideSidebarButton.getLayoutParams().width : 0;
		setSidebarContainerWidth((int) ((int) ((hideButtonWidth / 2f) + 0.5f) + sidebarContainerWidth));
		setSidebarContentWidth((int) (sidebarWidthPx * SIDEBAR_RATIO));
		setSidebarContainerHeight(sidebarHeightPx);
		setSidebarContentHeight(sidebarHeightPx);

		setSidebarWindowVisible(sidebarOpenState);
		setSidebarViewVisible(sidebarOpenState);

		// setFooterMode is the only place that sets footerMode.
		// Portrait switches to footer mode and landscape switches away from it, but only when the
		// mode differs or on the first layout.
		if (sidebarHeightPx > sidebarWidthPx) { // Portrait
			if (!footerMode || wasFullSize) {
				setFooterMode(true);
			}
		}
		else { // Landscape
			if (footerMode || wasFullSize) {
				setFooterMode(false);
			}
		}

		if (bubbleView != null) {
			bubbleWindowView.setScreenSize(sidebarWidthPx, sidebarHeightPx);

			// A held bubble is not moved; it keeps following the finger.
			if (!bubbleTouchView.isPressed()) {
				resetBubblePosition();
			}
		}

		boolean fullSize = bottomHitArea.getHeight() >= windowManager.getDefaultDisplay().getHeight() && topHitArea.getWidth() >= windowManager
				.getDefaultDisplay()
				.getWidth();
		log("<192>" + fullSize);

		if (fullSize != fullSizeFlag) {
			fullSizeFlag = fullSize;

			if (sidebarCallbacks != null) {
				sidebarCallbacks.onFullScreenChanged(fullSize);
			}
		}

		if (wasFullSize) {
			onFirstLayout();
		}

		log("<193>" + windowManager.getDefaultDisplay().getWidth() + "<189>" + windowManager.getDefaultDisplay().getHeight() + "<190>" + sidebarContentWidth
				+ "<191>" + sidebarContentHeight);
	}

	/**
	 * x is width/2 times (side+1): side -1 gives 0, side 1 gives the full width, 1080 on a 1080px
	 * screen. y is ratio times height: 0.5 of 1920 gives 960.
	 */
	private void resetBubblePosition() {
		int sideTabX = sidebarWidthPx / 2 * (sideTabSide + 1);
		int sideTabY = (int) (sidebarRatio * sidebarHeightPx);

		bubbleView.moveTo(sideTabX, sideTabY);
		sideTabHint.moveTo(sideTabX, sideTabY);
		updateBubbleTouchPosition();
	}

	/**
	 * Stores the ratio and side from the touch window's current spot, so the bubble returns there
	 * after a reset.
	 */
	private void saveBubblePosition() {
		sidebarRatio = bubbleTouchView.getRatio();
		sideTabSide = bubbleTouchView.getSide();
		log("<194>" + sidebarRatio);
		prefStore.putFloat("uiprf3", sidebarRatio);
		prefStore.putInt("uiprf4", bubbleTouchView.getSide());
		prefStore.save();
		analytics.track("User", "Sidetab Move", Analytics.formatPosition(sidebarRatio, sideTabSide), true);
	}

	/**
	 * Centers the touch window on the bubble item and updates the window only when its position
	 * changes.
	 */
	private void updateBubbleTouchPosition() {
		int y = getBubbleTouchY();
		int x = getBubbleTouchX();

		if (x != bubbleParams.x || y != bubbleParams.y) {
			bubbleParams.y = y;
			bubbleParams.x = x;
			updateBubbleTouchLayout();
		}
	}

	private int getBubbleTouchY() {
		return bubbleView.getItemY() - bubbleTouchView.getWindowHeight() / 2;
	}

	private int getBubbleTouchX() {
		return bubbleView.getCenterX(1) - bubbleTouchView.getWindowWidth() / 2;
	}

	/**
	 * The callback is notified even when the mode is unchanged or the footer is disabled; with the
	 * footer disabled no menu button is shown at all.
	 */
	private void setFooterMode(boolean value) {
		sidebarCallbacks.onFooterModeChanged(value);

		if (footerEnabled) {
			if (value) {
				log("<54>");
				footerView.setVisibility(View.VISIBLE);
				headerMenuButton.setVisibility(View.GONE);
			}
			else {
				log("<55>");
				footerView.setVisibility(View.GONE);
				headerMenuButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			footerView.setVisibility(View.GONE);
			headerMenuButton.setVisibility(View.GONE);
		}

		footerMode = value;
	}

	/**
	 * Reveals the sidebar window only after the first size pass; the callback is posted so it runs
	 * after this pass completes.
	 */
	private void onFirstLayout() {
		sidebarContainer.setVisibility(View.VISIBLE);
		requestTransparentRegions();
		handler.post(new Runnable() {
			@Override
			public void run() {
				sidebarCallbacks.onInitialLayout(fullSizeFlag);
			}
		});
	}

	void refreshSearch() {
		if (searchView != null) {
			searchView.refresh();
		}
	}


	/*
			SCREENSHOT OF SIDEBAR
		 */

	private void scheduleSnapshot() {
		if (sidebarView != null) {
			handler.postOnce(new Runnable() {
				@Override
				public void run() {
					takeSnapshot();
				}
			}, Integer.valueOf(100));
		}
	}

	/**
	 * Captures the sidebar window, with the loading view shown, and hands it to the sliding sidebar view.
	 */
	void takeSnapshot() {
		if (sidebarView != null) {
			// The alt menu is hidden and the loading view forced in only for the capture; both
			// return to their previous state afterwards.
			boolean altView = altMenuShown;
			hideAltMenu(false);

			boolean loading = loadingView.getParent() != null;

			if (!loading) appsArea.addView(loadingView, 0);

			sidebarView.clearSnapshot();

			Bitmap snapshot = AppUtils.captureView(sidebarContainer, sidebarContainerWidth, sidebarContainerHeight);

			if (snapshot != null) {
				snapshotWidth = snapshot.getWidth();
				snapshotHeight = snapshot.getHeight();
				sidebarView.setSnapshot(snapshot, true);
				log("<195>" + snapshotWidth + "<196>" + snapshotHeight);
			}
			else {
				// Zero sizes make the next sidebar size change retake the snapshot.
				snapshotWidth = 0;
				snapshotHeight = 0;
			}

			updateMenuButtons();

			if (altView) {
				showAltMenu(false);
			}

			if (!loading) appsArea.removeView(loadingView);
		}
	}


	private boolean hasScreenStateChanged() {
		// AppUtils.getRotation returns a boolean that is compared with screenFlag.
		return screenFlag != AppUtils.getRotation(context);
	}

	void checkScreenState() {
		if (hasScreenStateChanged()) {
			setScreenFlag(!screenFlag);
		}
	}

	private void onLayoutChanged() {
		checkScreenState();
	}

	private void setScreenFlag(boolean flag) {
		log("<197>" + flag);
		trace("<122>");
		screenFlag = flag;
		log("<198>" + flag + "<23>");
	}


	/*
			TOP USER INTERACTION FROM HERE
		 */

	private int indexOfMiniApp(long appId) {
		int index = -1;

		synchronized (syncLock) {
			for (int i = 0; i < miniAppIconBar.getChildCount(); i++) {
				View view = miniAppIconBar.getChildAt(i);
				MiniAppSession miniApp = view != null ? (MiniAppSession) view.getTag() : null;

				if (miniApp != null && miniApp.id == appId) {
					index = i;
				}
			}
		}

		return index;
	}

	boolean hasMiniApp(long appId) {
		return indexOfMiniApp(appId) != -1;
	}

	/**
	 * Updates applications info.
	 */
	void updateMiniApp(MiniAppSession miniApp, boolean setBadge, boolean animation) {
		boolean changed = false;

		for (int i = 0; i < miniAppIconBar.getChildCount(); i++) {
			MiniAppIconView view = (MiniAppIconView) miniAppIconBar.getChildAt(i);
			MiniAppSession tag = view != null ? (MiniAppSession) view.getTag() : null;

			if (tag != null && tag.id == miniApp.id) {
				bindMiniAppButton(view, miniApp, setBadge, animation);
				changed = true;
			}
		}

		if (overlayShown) {
			sidebarOverlay.refresh();
		}

		if (changed) {
			scheduleSnapshot();
		}
	}

	boolean isSidebarOpen() {
		return sidebarOpenState;
	}

	void verifyFocus() {
		fixStuckFocus();
	}

	/**
	 * A sidebar left focusable while closed is made not focusable and the case is reported through
	 * ErrorReporter.
	 */
	private void fixStuckFocus() {
		if (isSidebarFocusable() && !isSidebarOpen()) {
			makeNotFocusable();
			ErrorReporter.report(context, new RuntimeException("sbsfomg"));
		}
	}

	void update() {
	}


	/*
			INTERNAL UTILITIES FROM HERE
		 */

	void setMiniAppSelectListener(MiniAppSelectListener listener) {
		miniAppSelectListener = listener;
	}

	void setMiniAppRemoveListener(MiniAppRemoveListener listener) {
		miniAppRemoveListener = listener;
	}

	void setSidebarListener(MenuListener listener) {
		sidebarListener = listener;
	}

	/**
	 * Returns the sessions in icon bar order, which is timestamp order.
	 */
	ArrayList<MiniAppSession> getMiniApps() {
		ArrayList<MiniAppSession> miniApps = new ArrayList<MiniAppSession>();

		if (miniAppIconBar != null) {
			synchronized (syncLock) {
				int count = getMiniAppCount();

				for (int i = 0; i < count; i++) {
					View button = miniAppIconBar.getChildAt(i);

					if (button != null) {
						miniApps.add((MiniAppSession) button.getTag());
					}
				}
			}
		}

		return miniApps;
	}

	private int getMiniAppCount() {
		return miniAppIconBar != null ? miniAppIconBar.getChildCount() : 0;
	}

	/**
	 * Measured height, so 0 before the first layout pass.
	 */
	int getHeaderHeight() {
		return headerView.getHeight();
	}

	/**
	 * Counts the footer only in footer mode; getFooterHeight counts it whenever the footer is
	 * enabled.
	 */
	int getVisibleFooterHeight() {
		return footerEnabled && footerMode && footerView.getLayoutParams() != null ? footerView.getLayoutParams().height : 0;
	}

	int getFooterHeight() {
		return footerEnabled && footerView.getLayoutParams() != null ? footerView.getLayoutParams().height : 0;
	}

	/**
	 * Debug-level log; trace below uses the regular log.
	 */
	void log(String message) {
		AppUtils.logDebug("<223>", message);
	}

	static void trace(String message) {
		AppUtils.log("<223>", message);
	}

	/* Internal interfaces */

	interface SidebarCallbacks {
		void onSidebarHidden();

		void onFullScreenChanged(boolean fullScreen);

		void onInitialLayout(boolean fullScreen);

		void onFooterModeChanged(boolean footerMode);
	}

	/**
	 * Receives requests only; the UI changes state when the owner calls back methods such as
	 * openSidebar, showMenu or hideMenu.
	 */
	interface MenuListener {
		void onSidebarOpenRequested();

		void onSidebarCloseRequested(ClickSource clickType);

		void onBackRequested();

		void onMenuOpenRequested();

		void onMenuCloseRequested();
	}

	interface MiniAppRemoveListener {
		void onMiniAppRemoveRequested(long appId);
	}

	interface MiniAppSelectListener {
		void onMiniAppSelected(long appId);

		void onMiniAppCloseRequested(long appId);
	}

	enum ClickSource {
		CLICK_HIDE_BUTTON,
		CLICK_BACK,
		CLICK_BUBBLE,
		CLICK_SEARCH_URL_NAVIGATION,
		CLICK_OUTSIDE
	}

	/**
	 * Sidebar window root that paints the border strip, reports its size changes and catches the
	 * back key.
	 */
	private class ContentClipLayout extends FrameLayout {

		ContentClipLayout(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Paints only the strip from content width to content width plus border width, over
			// the full container height: content 864 with a 3px border fills columns 864 to 867.
			int clipLeft = sidebarContentWidth;
			int clipTop = 0;
			int clipRight = sidebarContentWidth + sidebarBorderWidth;
			int clipBottom = sidebarContainerHeight;

			canvas.save();
			canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
			canvas.drawColor(sidebarBorderColor);
			canvas.restore();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			ZentaniaMainUI.this.onSidebarSizeChanged(w, h, oldw, oldh);
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			boolean backPressed = false;

			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				backPressed = false;

				for (int i = 0; i < appsArea.getChildCount(); i++) {
					if (appsArea.getChildAt(i) instanceof BackHandler) {
						backPressed = (((BackHandler) appsArea.getChildAt(i)).onBackPressed());

						if (backPressed) {
							break;
						}
					}
				}

				if (!backPressed) {
					sidebarListener.onBackRequested();
				}
			}

			return backPressed || super.dispatchKeyEventPreIme(event);
		}
	}

	/**
	 * Mirrors bubble window visibility into the touch window's keepAlive, which changes how
	 * animateVisibility hides the bubble.
	 */
	class BubbleListener implements BubbleWindow.Listener {

		@Override
		public void onVisibilityChanged(boolean visible) {
			log("<222>" + visible + "<23>");
			bubbleTouchView.setKeepAlive(visible);
		}

	}

	/**
	 * Small touch window that follows the bubble, handling taps, drags and flings, and painting
	 * the bubble itself while the bubble window does not.
	 */
	private class BubbleView extends View implements View.OnTouchListener {
		/**
		 * Marks an event that the switch below ignores.
		 */
		static final int ACTION_NONE = -1;
		static final int ACTION_UP = 1;
		private static final boolean TRACKING = false;

		private int lastSide;
		private float lastRatio;
		private boolean keepAlive;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean pressed = false;
		private boolean dragging = false;
		private boolean flinged = false;
		private int touchSlop = ViewConfiguration.get(ZentaniaMainUI.this.context).getScaledTouchSlop();
		private int downX = 0;
		private int downY = 0;
		/**
		 * Offsets that map the raw finger position to the bubble center, taken on finger down.
		 */
		private int offsetX = 0;
		private int offsetY = 0;
		/**
		 * Time the last gesture ended; events from a gesture whose down time is before it are
		 * ignored.
		 */
		private long lastTapTime = 0L;
		private WindowManager windowManager;
		private GestureDetector gestureDetector;

		BubbleView(Context context, WindowManager manager) {
			super(context);
			this.windowManager = manager;
			setOnTouchListener(this);
			gestureDetector = new GestureDetector(ZentaniaMainUI.this.context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					if (e1 != null) {
						if (e2 != null) {
							log("<199>" + e1.getRawY() + "<200>" + e2.getRawY() + "<201>" + velocityX + "<202>" + velocityY);
						} else {
							log("<199>" + e1.getRawY() + "<200><203><201>" + velocityX + "<202>" + velocityY);
						}

						if (e1.getDownTime() > lastTapTime) {
							bubbleView.setDragging(false);
							flinged = true;
							bubbleView.fling(velocityX, velocityY);
						}
					}

					return true;
				}

				@Override
				public void onLongPress(MotionEvent event) {
					log("<204>");
					analytics.track("User", "Sidetab Long Press", true);
				}

			});
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean handled = false;
			int action = event.getAction();

			if (isClickable()) {
				gestureDetector.onTouchEvent(event);
			}
			else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
				action = ACTION_NONE;
			}
			else {
				action = MotionEvent.ACTION_CANCEL;
			}

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					log("<205>" + sidebarOpenState);

					// Starts a drag only while the sidebar is closed. The offset is window center
					// minus finger position minus bubble window origin: an 80x80 window, a touch
					// at (30,50) and origin (0,0) give (10,-10).
					if (event.getDownTime() >= lastTapTime && !sidebarOpenState) {
						hideHint();
						bubbleView.stopAnimation();
						bubbleView.setDragging(true);
						hide();
						flinged = false;
						int[] loc = new int[2];
						bubbleWindowView.getLocationOnScreen(loc);
						offsetX = getWindowWidth() / 2 - (int) event.getX() - loc[0];
						offsetY = getWindowHeight() / 2 - (int) event.getY() - loc[1];
						downX = (int) event.getRawX();
						downY = (int) event.getRawY();
						pressed = true;
						handled = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (event.getDownTime() >= lastTapTime) {
						log("<206>");
						bubbleView.setDragging(false);

						// After a drag that was not flung, the bubble is placed at the finger
						// unless settle returns true; without a drag the touch counts as a click.
						if (dragging) {
							if (!flinged && !bubbleView.settle()) {
								bubbleView.moveTo((int) event.getRawX() + offsetX, (int) event.getRawY() + offsetY);
							}
						}
						else {
							log("<207>");
							view.playSoundEffect(SoundEffectConstants.CLICK);
							onBubbleClick();
						}
						onTouchFinished();
						pressed = false;
						dragging = false;
						handled = true;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					log("<208>");

					dragging = false;
					pressed = false;
					bubbleView.setDragging(false);

					resetBubblePosition();
					onTouchFinished();

					handled = true;

					break;
				// Movement beyond touch slop on either axis turns the press into a drag, and the
				// bubble follows each move from then on.
				case MotionEvent.ACTION_MOVE:
					if (event.getDownTime() < lastTapTime) {
						break;
					}
					int x = (int) event.getRawX();
					int y = (int) event.getRawY();

					if (dragging || Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
						dragging = true;
						bubbleView.moveTo(x + offsetX, y + offsetY);
						handled = true;
					}
					break;
				default:
					break;
			}

			return handled;
		}

		/**
		 * Saves position only when side or ratio changed since the last save, then stamps
		 * lastTapTime.
		 */
		private void onTouchFinished() {
			log("<209>");

			if (bubbleParams != null) {
				boolean positionChanged = lastRatio != getRatio() || lastSide != getSide();

				if (positionChanged) {
					saveBubblePosition();
					lastSide = getSide();
					lastRatio = getRatio();
				}
			}

			lastTapTime = SystemClock.uptimeMillis();
			flinged = false;
			updateVisibility();
		}

		/**
		 * Left half of the screen gives -1, right half gives 1.
		 */
		int getSide() {
			int side;
			if (getBubbleTouchX() < sidebarWidthPx / 2) {
				side = -1;
			}
			else {
				side = 1;
			}
			return side;
		}

		/**
		 * Ratio of the window center to screen height: window y 920 and height 80 give 960 / 1920,
		 * which is 0.5.
		 */
		float getRatio() {
			return (float) (getBubbleTouchY() + getWindowHeight() / 2) / sidebarHeightPx;
		}

		/**
		 * Keeps pressed in its own field rather than in the View state; isPressed returns it, and
		 * the side tab methods check it to avoid interrupting a held bubble.
		 */
		@Override
		public void setPressed(boolean state) {
			pressed = state;
		}

		@Override
		public boolean isPressed() {
			return pressed;
		}

		@Override
		public void setClickable(boolean value) {
			super.setClickable(value);
			int flags = bubbleParams.flags;

			if (value) {
				bubbleParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			}
			else {
				bubbleParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			}

			if (flags != bubbleParams.flags) {
				windowManager.updateViewLayout(this, bubbleParams);
			}

			log("<210>" + value + "<23>");
		}

		@Override
		public void draw(@NotNull Canvas canvas) {
			boolean redraw = !bubbleVisibleFlag;

			if (bubbleRedrawFlag) {
				log("<211>");

				if (bubbleVisibleFlag) {
					synchronized (bubbleWindowView.getLock(true)) {
						bubbleView.setItemVisibility(View.VISIBLE);

						if (bubbleWindowView.updateItems()) {
							bubbleRedrawFlag = false;
						}
						else {
							bubbleRedrawFlag = true;
							postInvalidateDelayed(100L);
							redraw = true;
						}
					}
				}
				else {
					synchronized (bubbleWindowView.getLock(true)) {
						// On Jelly Bean and later the item is hidden before the bubble window
						// updates; on earlier versions after.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							bubbleView.setItemVisibility(View.INVISIBLE);
							bubbleWindowView.updateItems();
						}
						else {
							bubbleWindowView.updateItems();
							bubbleView.setItemVisibility(View.INVISIBLE);
						}
					}
				}

				log("<212>");
			}

			if (redraw && bubbleView != null) {
				canvas.save();
				canvas.translate(getWindowWidth() / 2, getWindowHeight() / 2);
				bubbleView.drawOn(canvas);
				canvas.restore();
			}
		}

		/**
		 * Hands drawing back to the bubble window and ends any drag.
		 */
		void resetBubble() {
			log("<213>");

			bubbleVisibleFlag = true;
			dragging = false;
			invalidate();
		}

		/**
		 * With the side tab out, takes over drawing unless the bubble is animating; otherwise
		 * resets.
		 */
		void updateVisibility() {
			if (sideTabOpen) {
				if (!bubbleView.isAnimating()) {
					show();
				}
			}
			else {
				resetBubble();
			}
		}

		void updateClickable() {
			if (sideTabOpen != isClickable()) {
				setClickable(sideTabOpen);
			}
		}

		void show() {
			animateVisibility(View.VISIBLE);
		}

		void hide() {
			animateVisibility(View.INVISIBLE);
		}

		/**
		 * Showing posts the flip after 500ms. Hiding first grows the bubble window when keepAlive
		 * is false and posts after 50ms, or at once when keepAlive is true. One runnable class
		 * keys both paths, so a new call replaces a pending one, and the flip runs only if the
		 * flag still equals the target.
		 */
		void animateVisibility(int visibility) {
			final boolean target = visibility == View.VISIBLE;
			log("<214>" + visibility + "<23>");

			final Runnable update = new Runnable() {
				@Override
				public void run() {
					if (bubbleVisibleFlag == target) {
						bubbleRedrawFlag = true;
						bubbleVisibleFlag = !target;
						bubbleTouchView.invalidate();
						log("<215>" + (bubbleVisibleFlag ? "<216>" : "<217>"));
					}
					else {
						log("<218>" + (bubbleVisibleFlag ? "<219>" : "<220>"));
					}
				}
			};

			if (target) {
				handler.clearAndPost(update, 500, update.getClass());
			}
			else {
				cancelShrinkBubbleWindow();
				if (!keepAlive) expandBubbleWindow();
				handler.clearAndPost(update, !keepAlive ? 50 : 0, update.getClass());
			}
		}

		/**
		 * The window size is the bubble size set in attachWindows.
		 */
		int getWindowWidth() {
			return bubbleParams.width;
		}

		int getWindowHeight() {
			return bubbleParams.height;
		}

		void setKeepAlive(boolean state) {
			keepAlive = state;
		}

		boolean isBubbleVisible() {
			return bubbleVisibleFlag;
		}

		void log(String message) {
			AppUtils.logDebug("<221>", message);
		}

	}

	/**
	 * Touchable 1x1 window that never draws and tracks the hint's bounds; a touch on it calls
	 * onEdgeTouched and returns false.
	 */
	private class EdgeTouchView extends View implements View.OnTouchListener {

		WindowManager windowManager;
		WindowManager.LayoutParams params;
		SideTabHintView sideTabHint;

		EdgeTouchView(Context context, SideTabHintView hintView, WindowManager localWindowManager) {
			super(context);
			windowManager = localWindowManager;

			params = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

			params.gravity = Gravity.TOP | Gravity.LEFT;
			windowManager.addView(this, params);
			setOnTouchListener(this);
			sideTabHint = hintView;
			sideTabHint.setItemVisibility(View.INVISIBLE);
		}

		/**
		 * Copies the hint's position and size; updatePosition below copies only its position.
		 */
		void updateBounds() {
			params.x = sideTabHint.getItemX();
			params.y = sideTabHint.getItemY();
			params.width = sideTabHint.getItemWidth();
			params.height = sideTabHint.getItemHeight();
			windowManager.updateViewLayout(this, params);
		}

		void updatePosition() {
			params.x = sideTabHint.getItemX();
			params.y = sideTabHint.getItemY();
			windowManager.updateViewLayout(this, params);
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			onEdgeTouched();
			return false;
		}

		@Override
		public void draw(Canvas canvas) {
			// Disable drawing.
		}

		public void remove() {
			if (getParent() != null) {
				setOnTouchListener(null);
				windowManager.removeView(this);
			}
		}

		/**
		 * Acts on the outer edgeTouchView field, which is this view once attachWindows has stored
		 * it.
		 */
		public void setShown(boolean state) {
			edgeTouchView.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}
}
