package com.evveza.calculator;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zentania.sdk.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start of the app under Robolectric, as Android would run it: the launcher starts
 * LaunchActivity, the host answers what the app asks for, the user taps the bubble. Each step is
 * printed, and each window is written as a PNG into target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartApp {
	private static final int BACKDROP = 0xFF35506B;
	private AndroidHost host;

	@Test
	public void start() throws Exception {
		host = new AndroidHost();
		step("launcher starts LaunchActivity");
		Service uiService = host.startApp();
		host.run(1000);
		step("UI service running: " + (uiService != null));
		snapshot("1-bubble");

		step("user taps the bubble");
		host.tap((View) AndroidHost.field(AndroidHost.field(uiService, "sidebar"), "bubbleTouchView"));
		snapshot("2-sidebar");
		ZentaniaCalculator calculator = host.activity(ZentaniaCalculator.class);
		step("calculator running: " + (calculator != null));
		if (calculator != null) {
			write(calculator.getWindow().getDecorView(), "2-sidebar-calculator");
		}
	}

	private void step(String text) {
		System.out.println("[start] " + text);
	}

	/** Each window alone, then the screen: every window at its place over a plain backdrop. */
	private void snapshot(String name) throws Exception {
		int index = 0;
		Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(BACKDROP);
		for (View window : host.windows()) {
			write(window, name + "-window" + index++ + "-" + window.getClass().getSimpleName());
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			if (window.getVisibility() == View.VISIBLE && (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM) {
				canvas.save();
				canvas.translate(params.x, params.y);
				window.draw(canvas);
				canvas.restore();
			}
		}
		save(screen, name + "-screen");
	}

	private void write(View view, String name) throws Exception {
		if (view.getWidth() <= 1 || view.getHeight() <= 1) {
			step(name + ": " + view.getWidth() + "x" + view.getHeight() + ", not written");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(BACKDROP);
		view.draw(canvas);
		save(bitmap, name);
	}

	private void save(Bitmap bitmap, String name) throws Exception {
		File file = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		step("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
