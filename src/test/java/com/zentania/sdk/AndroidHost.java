package com.zentania.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, and no more: starts and stops the services
 * the app asks for, starts the activities it launches, destroys those that finish, and runs the
 * main looper. Binding is Robolectric's own (robolectric.bindRealServices, set in the build).
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** The activity intents that go to other apps. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private int startId;

	/** A new process: the SDK's and the stand-ins' singletons are cleared. */
	public AndroidHost() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (String name : new String[] {"com.zentania.sdk.AppAgent", "com.zentania.sdk.ZentaniaAppService", "com.zentania.sdk.ZentaniaUIService",
				"com.zentania.sdk.MessageHandlerBase", "com.zentania.sdk.Analytics", "com.zentania.sdk.ConnectivityChecker",
				"com.zentania.sdk.ErrorReporter", "com.evveza.calculator.Analytics", "com.google.analytics.tracking.android.GoogleAnalytics",
				"com.google.analytics.tracking.android.EasyTracker", "com.bugsense.trace.BugSenseHandler"}) {
			for (Field field : Class.forName(name).getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
				}
			}
		}
	}

	/** The user starts the app from the launcher. */
	public void launch(Class<? extends Activity> launcher) {
		activities.add(Robolectric.buildActivity(launcher).setup());
		run(0);
	}

	/** The user starts the app from the launcher; returns the UI service it brings up. */
	public Service startApp() {
		launch(com.evveza.calculator.LaunchActivity.class);
		run(2000);
		return service(ZentaniaUIService.class);
	}

	/** The user taps the view: a down and an up at its centre. */
	public void tap(View view) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		run(3000);
	}

	/** Runs the looper for the given time, answering the app's requests as they come. */
	public void run(long millis) {
		long end = android.os.SystemClock.uptimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			while (answer()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			long step = Math.min(16, end - android.os.SystemClock.uptimeMillis());
			if (step > 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			}
		} while (android.os.SystemClock.uptimeMillis() < end);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private boolean answer() {
		boolean answered = false;
		for (Intent intent; (intent = system.getNextStoppedService()) != null; answered = true) {
			ServiceController<? extends Service> controller = services.remove(classOf(intent));
			if (controller != null) {
				controller.destroy();
			}
		}
		for (Intent intent; (intent = system.getNextStartedService()) != null; answered = true) {
			if (intent.getComponent() == null) {
				continue; // Robolectric lists a bind here too; the bind itself is Robolectric's
			}
			Class<? extends Service> type = (Class<? extends Service>) classOf(intent);
			Service bound = bound(type);
			if (bound != null) {
				bound.onStartCommand(intent, 0, ++startId);
			} else {
				if (!services.containsKey(type)) {
					services.put(type, Robolectric.buildService(type, intent).create());
				}
				services.get(type).withIntent(intent).startCommand(0, ++startId);
			}
		}
		for (Intent intent; (intent = system.getNextStartedActivity()) != null; answered = true) {
			if (intent.getComponent() == null) {
				outside.add(intent); // for another app, such as the browser
				continue;
			}
			activities.add(Robolectric.buildActivity((Class<? extends Activity>) classOf(intent), intent).setup());
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			if (controller.get().isFinishing()) {
				activities.remove(controller);
				controller.pause().stop().destroy();
				answered = true;
			}
		}
		return answered;
	}

	private Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service: started by the host, or bound by Robolectric. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller != null ? (T) controller.get() : bound(type);
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> T bound(Class<T> type) {
		try {
			Object records = field(field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
			for (Object record : ((Map<?, ?>) records).values()) {
				Object service = field(record, "service");
				if (type.isInstance(service)) {
					return (T) service;
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running activity of the given class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> type) {
		for (ActivityController<? extends Activity> controller : activities) {
			if (type.isInstance(controller.get())) {
				return (T) controller.get();
			}
		}
		return null;
	}

	/** The user turns the device: the new configuration reaches the running services and the windows. */
	public void rotate(String orientation) throws Exception {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		for (Class<?> type : new Class<?>[] {ZentaniaAppService.class, ZentaniaUIService.class}) {
			Service service = service(type.asSubclass(Service.class));
			if (service != null) {
				service.onConfigurationChanged(app.getResources().getConfiguration());
			}
		}
		for (View window : windows()) {
			ShadowViewRootImpl root = Shadow.extract(window.getViewRootImpl());
			root.callDispatchResized();
		}
		run(1000);
	}

	/** Reads a field of the app's object, as a test or the example looks into the app. */
	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The windows the app has added, in the order they were added. */
	@SuppressWarnings("unchecked")
	public List<View> windows() throws Exception {
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		return new ArrayList<View>((List<View>) field(global, "mViews"));
	}
}
