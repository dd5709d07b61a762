package jp.co.belviren.WebAccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Test host: gives the app what a phone gives it, and starts it as the launcher does. */
public final class App {
	public static WebAccessService service;

	/** Mounted storage, and WebAccessService bound when the app asks for it. */
	public static void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WebAccess.streamPath = null;
		WebAccess.nasShareName = null;
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<WebAccessService> sc = Robolectric.buildService(WebAccessService.class).create();
		service = sc.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WebAccessService.class), service.onBind(new Intent()));
	}

	/** Starts SplashActivity with the intent, waits out the splash, and opens the activity it starts. */
	public static WebAccess launch(Intent intent) {
		host();
		intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		idle(500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		WebAccess wa = Robolectric.buildActivity(WebAccess.class, next).setup().get();
		idle(0);
		return wa;
	}

	public static WebAccess launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the options menu as the menu key does; returns it prepared for the current screen. */
	public static android.view.Menu menu(Activity a) {
		a.openOptionsMenu();
		idle(0);
		return shadowOf(a).getOptionsMenu();
	}

	/** Draws the activity's window into a PNG (needs GraphicsMode NATIVE). */
	public static void shot(Activity a, String file) throws java.io.IOException {
		View v = a.getWindow().getDecorView();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(file)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** The texts of the shown text views under a view, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
