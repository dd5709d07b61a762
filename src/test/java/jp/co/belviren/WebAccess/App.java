/*
 * Test host for Robolectric. host mounts storage and binds WebAccessService through the shadow
 * application. startNas and profile create a temporary NAS stub and store an admin profile that
 * points at it. launch runs SplashActivity, then the WebAccess activity the splash starts. The
 * other helpers drive the UI by advancing the main looper: idle moves looper time forward, waitFor
 * repeats idle until a condition holds, and tap, menu and texts act on lists, menus and text
 * views.
 */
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
	/**
	 * Created in host and handed to every bind; FileJobs reads its ongoing list to tell when a
	 * download is done.
	 */
	public static WebAccessService service;

	/** Mounted storage, and WebAccessService bound when the app asks for it. */
	public static void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These static fields are cleared on every host call, so a value left by an earlier launch
		// in the same run is not seen.
		WebAccess.streamPath = null;
		WebAccess.nasShareName = null;
		Application app = RuntimeEnvironment.getApplication();
		// create() runs the service's onCreate. The binder from onBind is then registered for the
		// service's ComponentName, so the app's bindService call receives it directly.
		ServiceController<WebAccessService> sc = Robolectric.buildService(WebAccessService.class).create();
		service = sc.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WebAccessService.class), service.onBind(new Intent()));
	}

	/** Starts the NAS stand-in on a sample folder: Photos/red.png, Music/, notes.txt; user admin/secret. */
	public static stubs.NasStub startNas() throws java.io.IOException {
		java.io.File root = java.nio.file.Files.createTempDirectory("nas").toFile();
		new java.io.File(root, "Photos").mkdirs();
		new java.io.File(root, "Music").mkdirs();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(android.graphics.Color.RED);
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(new java.io.File(root, "Photos/red.png"))) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
		java.nio.file.Files.write(new java.io.File(root, "notes.txt").toPath(), "hello".getBytes("UTF-8"));
		stubs.NasStub nas = new stubs.NasStub(root, "admin", "secret");
		// Port 0 lets the stub choose a free port; profile reads it back through getPort for the
		// NAS address.
		nas.start(0);
		return nas;
	}

	/** The stand-in's sample folder. */
	public static java.io.File folder(stubs.NasStub nas) {
		// Reads the stub's private root field by reflection; the field must hold a
		// java.nio.file.Path.
		return ((java.nio.file.Path) org.robolectric.util.ReflectionHelpers.getField(nas, "root")).toFile();
	}

	/** Taps a row of a list. */
	public static void tap(android.widget.AbsListView list, int row) {
		// The row's view is built fresh from the adapter rather than taken from the laid-out
		// children, so any row can be clicked. The row number is also passed as the item id, and
		// idle(0) then runs the work the click posted.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(0);
	}

	/**
	 * Stores an admin profile as the app keeps it (biz_preference0.xml, written by the app's own
	 * BizPreferenceAccessor) with one NAS entry "Office NAS" at the stand-in and every permission on.
	 * Returns it so that a test may change it before storing it again.
	 */
	public static jp.co.belviren.WebAccess.biz.BizPreferenceAccessor.BizPreference profile(stubs.NasStub nas, boolean autoLogin) {
		jp.co.belviren.WebAccess.biz.BizPreferenceAccessor.BizPreference p = new jp.co.belviren.WebAccess.biz.BizPreferenceAccessor.BizPreference();
		p.mManagerPassword = "manager";
		p.mBizApplyPassword = "apply";
		p.mProfileName = "office";
		p.mMakeDatetime = new java.util.Date().toString();
		jp.co.belviren.WebAccess.nas.Nas n = new jp.co.belviren.WebAccess.nas.Nas();
		n.setName("Office NAS");
		n.setDnsName("127.0.0.1:" + nas.getPort());
		n.setUser("admin");
		n.setPassword("secret");
		n.setIcon(0);
		n.setAutoLogin(autoLogin);
		p.mNasList.add(n);
		// Every permission flag starts true; FileRulesTest turns some off through start's change
		// callback before storing again.
		p.mDownloadFlg = p.mUploadFlg = p.mMakedirFlg = p.mRemakethumbnailFlg = p.mMakeURLFlg = true;
		p.mCopyFlg = p.mMoveFlg = p.mRenameFlg = p.mDeleteFlg = true;
		storeProfile(p);
		return p;
	}

	public static void storeProfile(jp.co.belviren.WebAccess.biz.BizPreferenceAccessor.BizPreference p) {
		Application app = RuntimeEnvironment.getApplication();
		String dir = PreferencesAccessor.getPrefDir(app);
		new java.io.File(dir).mkdirs();
		// The file is always written as biz_preference0.xml in the app's preference directory,
		// which is created first if it is missing.
		jp.co.belviren.WebAccess.biz.BizPreferenceAccessor.outputPrefFile(app, dir + "biz_preference0.xml", p);
	}

	/** Runs the main looper until the condition holds, while background tasks and the stand-in work. */
	public static void waitFor(java.util.function.BooleanSupplier done) {
		// Allows at most 20 seconds of wall clock. Each round sleeps 20 ms so background threads
		// and the stub can run, then advances the looper 20 ms so posted and delayed main-thread
		// work runs.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle(20);
		}
	}

	/** Starts SplashActivity with the intent, waits out the splash, and opens the activity it starts. */
	public static WebAccess launch(Intent intent) {
		host();
		intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// Advances 500 ms of looper time so the splash's posted start can happen. The activity it
		// recorded is then built and set up as a real launch would be.
		idle(500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		WebAccess wa = Robolectric.buildActivity(WebAccess.class, next).setup().get();
		idle(0);
		return wa;
	}

	public static WebAccess launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Runs main-looper tasks that fall due within ms of looper time; idle(0) runs only tasks that
	 * are already due.
	 */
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
		// Needs a laid-out decor view: createBitmap rejects a width or height of zero.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(file)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** The texts of the shown text views under a view, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Walks the tree depth first, parent before children, so texts come out in layout order.
		// Hidden views and empty texts are skipped.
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
