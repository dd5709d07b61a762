/*
 * Exercises the picture viewer and the ways a tapped file is opened, against a stub NAS that each
 * test starts and stop() shuts down. The static helpers open the profile's NAS from the list, tap
 * grid cells by their label, send back keys and synthetic touch streams, and read the header text;
 * other tests reuse open, tap, get and head. The first test walks the viewer through swipes,
 * header toggling, zoom, the original image, the slideshow and the tile grid. The second taps each
 * kind of file and checks whether it goes to the WebView, another app, a local copy or is refused.
 */
package jp.co.belviren.WebAccess.FileView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.WebAccessPreferenceAccessor;
import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * Assigned at the start of each test; stop() calls nas.stop() without a check.
	 */
	private NasStub nas;

	@After
	public void stop() {
		nas.stop();
	}

	/** Opens the profile's NAS from the NAS list; returns the icon grid. */
	public static GridView open(WebAccess wa) {
		// WebAccess.touchSemaphore is static, so it is replaced with a single free permit before
		// every open, whatever an earlier test left in it.
		WebAccess.touchSemaphore = new Semaphore(1);
		ListView nasList = (ListView) wa.findViewById(R.id.NasListView);
		// Row 0 is the profile's NAS; the view passed to the click comes from the adapter, not
		// from the list's laid-out children.
		nasList.performItemClick(nasList.getAdapter().getView(0, null, nasList), 0, 0);
		GridView icons = (GridView) wa.findViewById(R.id.ThumbGridView);
		App.waitFor(() -> icons.isShown());
		return icons;
	}

	public static void tap(GridView g, String name) {
		// The child index is taken from the visible texts. A missing name gives -1, and
		// getChildAt(-1) gives null, so the click lands on no view.
		int i = App.texts(g).indexOf(name);
		g.performItemClick(g.getChildAt(i), i, i);
	}

	public static void back(Activity a) {
		// Calls onKeyDown directly with a down event at time 0, then idles so the screen change
		// runs before the caller checks it.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		App.idle(100);
	}

	private static void touch(View v, long down, int action, float x) {
		// All events of one gesture share its down time, and y stays at 200, so only x changes
		// between events.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 200, 0));
		App.idle(10);
	}

	/** A finger moved dx pixels across the view in 50 ms. */
	private static void swipe(View v, float dx) {
		// Sends a down at x=160, four moves each adding dx/4 (for dx=-200: 110, 60, 10, -40), then
		// an up at 160+dx. The 600 ms idle lets the switch finish before the header is read.
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 160);
		for (int i = 1; i <= 4; i++) {
			touch(v, t, MotionEvent.ACTION_MOVE, 160 + dx * i / 4);
		}
		touch(v, t, MotionEvent.ACTION_UP, 160 + dx);
		App.idle(600);
	}

	private static void taps(View v, int n) {
		// Each tap is a down and up at the same spot with 50 ms between taps, so two taps form a
		// double tap. The final 400 ms idle lets a single tap be told apart from the start of a
		// double tap.
		for (int i = 0; i < n; i++) {
			long t = SystemClock.uptimeMillis();
			touch(v, t, MotionEvent.ACTION_DOWN, 160);
			touch(v, t, MotionEvent.ACTION_UP, 160);
			App.idle(50);
		}
		App.idle(400);
	}

	public static String head(Activity a) {
		return ((TextView) a.findViewById(R.id.HeadCenterText)).getText().toString();
	}

	@Test
	public void viewerSwipesZoomsShowsOriginalRunsSlideshowAndOpensTiles() throws Exception {
		nas = App.startNas();
		File photos = new File(App.folder(nas), "Photos");
		// green.png and blue.png are byte copies of red.png, so the checks below rest on the "n /
		// 3" counter, not on pixels.
		Files.copy(new File(photos, "red.png").toPath(), new File(photos, "green.png").toPath());
		Files.copy(new File(photos, "red.png").toPath(), new File(photos, "blue.png").toPath());
		App.profile(nas, true);
		Context app = RuntimeEnvironment.getApplication();
		// The slideshow interval is saved as "2" in the preference file before launch. The
		// slideshow check below expects at least 2000 ms before the picture changes.
		WebAccessPreferenceAccessor.WebAccessPreference settings = new WebAccessPreferenceAccessor.WebAccessPreference();
		settings.mSlideshowInterval = "2";
		WebAccessPreferenceAccessor.outputPrefFile(app, WebAccessPreferenceAccessor.getPrefFilePathWeb(app), settings);
		WebAccess wa = App.launch();
		GridView icons = open(wa);
		tap(icons, "Photos");
		App.waitFor(() -> App.texts(icons).contains("red.png"));
		tap(icons, "green.png");
		ViewSwitcher sw = (ViewSwitcher) wa.findViewById(R.id.ViewSwitcher);
		assertTrue(sw.isShown());
		assertEquals("2 / 3", head(wa));
		// Waits until the full image is loaded, so the thumbnail set below arrives after it.
		App.waitFor(() -> ((ScalableView) sw.getCurrentView()).mImageData != null);
		// a thumbnail of the grid coming later leaves the full image
		ScalableView shown = (ScalableView) sw.getCurrentView();
		MediaData late = new MediaData(1);
		late.thumbnail = new android.graphics.drawable.ColorDrawable(0xff000000);
		((FileViewController) WebAccess.mOptionsMenuListener).mImageViewer.setImage(late);
		// assertSame requires the very image object that was loaded, not an equal one.
		assertSame(shown.mImageData, shown.getDrawable());

		// A left swipe moves forward and a right swipe back; forward from 3 / 3 wraps round to 1 /
		// 3, and back from 1 / 3 goes to 3 / 3.
		swipe(sw, -200);
		assertEquals("3 / 3", head(wa));
		swipe(sw, -200);
		assertEquals("1 / 3", head(wa));
		swipe(sw, 200);
		assertEquals("3 / 3", head(wa));
		View header = wa.findViewById(R.id.HeaderViewLayout);
		// The header starts hidden in the viewer. Each single tap toggles it, while a double tap
		// starts zooming instead.
		assertFalse(header.isShown());
		taps(sw, 1);
		assertTrue(header.isShown());
		taps(sw, 1);
		assertFalse(header.isShown());
		taps(sw, 2);
		assertTrue(((ScalableView) sw.getCurrentView()).mZoomming);

		Menu menu = App.menu(wa);
		assertTrue(menu.findItem(R.id.menu_original).isVisible());
		menu.performIdentifierAction(R.id.menu_original, 0);
		// The original is fetched only after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File temp = new File(android.os.Environment.getExternalStorageDirectory(), "Buffalo/WebAccess/Temp/temp_image2");
		byte[] original = Files.readAllBytes(new File(photos, "blue.png").toPath());
		// The Temp file may still be growing, so its length is waited for before the bytes are
		// compared.
		App.waitFor(() -> temp.length() == original.length);
		assertArrayEquals(original, Files.readAllBytes(temp.toPath()));
		// Going back to the reduced image makes the original item visible again.
		App.menu(wa).performIdentifierAction(R.id.menu_reduction, 0);
		assertTrue(App.menu(wa).findItem(R.id.menu_original).isVisible());

		long started = System.currentTimeMillis();
		App.menu(wa).performIdentifierAction(R.id.menu_slideshow_start, 0);
		// The slideshow goes from 3 / 3 to 1 / 3 by wrapping, and it must take at least the 2 s
		// interval set above.
		App.waitFor(() -> head(wa).equals("1 / 3"));
		assertTrue(System.currentTimeMillis() - started >= 2000);
		App.menu(wa).performIdentifierAction(R.id.menu_slideshow_stop, 0);
		assertTrue(App.menu(wa).findItem(R.id.menu_slideshow_start).isVisible());
		// After stop, waiting past one interval must leave the counter on 1 / 3.
		Thread.sleep(2500);
		App.idle(100);
		assertEquals("1 / 3", head(wa));

		App.menu(wa).performIdentifierAction(R.id.menu_tiles, 0);
		GridView tiles = (GridView) wa.findViewById(R.id.GridView02);
		assertTrue(tiles.isShown());
		// The tile grid holds all three pictures; tapping tile 1 reopens the viewer on the second
		// picture.
		assertEquals(3, tiles.getAdapter().getCount());
		tiles.performItemClick(tiles.getChildAt(1), 1, 1);
		assertTrue(sw.isShown());
		assertEquals("2 / 3", head(wa));
	}

	public static String get(String url) throws Exception {
		// Reads the whole body at a URL as UTF-8 text, to check what a stream or share URL
		// actually serves.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The next activity started for a result, once the tap's task is done. */
	public static Intent started(WebAccess wa) {
		// Polls with peek, which leaves the queue as it is, then takes the entry with get.
		App.waitFor(() -> shadowOf(wa).peekNextStartedActivityForResult() != null);
		return shadowOf(wa).getNextStartedActivityForResult().intent;
	}

	@Test
	public void filesOpenInWebViewPlayerOrOtherAppAndArchivesAreRefused() throws Exception {
		nas = App.startNas();
		for (String n : new String[] {"page.html", "clip.mp4", "song.wma", "doc.pdf", "pack.zip"}) {
			// Each body is "data of " plus the file name, so every served URL can be matched to
			// its file.
			Files.write(new File(App.folder(nas), n).toPath(), ("data of " + n).getBytes("UTF-8"));
		}
		App.profile(nas, true);
		WebAccess wa = App.launch();
		// The loop below drains the activity requests made during launch, so each started() call
		// gets only the request from its own tap.
		GridView icons = open(wa);
		while (shadowOf(wa).getNextStartedActivityForResult() != null);

		tap(icons, "page.html");
		WebView web = (WebView) wa.findViewById(R.id.WebViewer);
		// HTML loads in the app's own WebView from an http URL; String.valueOf turns the null
		// before the first load into "null" rather than throwing.
		App.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("http:"));
		assertTrue(web.isShown());
		assertEquals("data of page.html", get(shadowOf(web).getLastLoadedUrl()));
		back(wa);
		assertTrue(icons.isShown());

		tap(icons, "clip.mp4");
		Intent movie = started(wa);
		assertEquals(Intent.ACTION_VIEW, movie.getAction());
		assertEquals("video/mp4", movie.getType());
		// Video goes to another app as ACTION_VIEW with the NAS URL under /axs/a:, and that URL
		// must serve the file's bytes.
		assertTrue(movie.getDataString().startsWith(nas.getBaseUrl() + "/axs/a:"));
		assertEquals("data of clip.mp4", get(movie.getDataString()));
		tap(icons, "song.wma");
		Intent audio = started(wa);
		assertEquals("audio/x-ms-wma", audio.getType());
		assertEquals("data of song.wma", get(audio.getDataString()));

		tap(icons, "doc.pdf");
		Intent other = started(wa);
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals("application/pdf", other.getType());
		// Other types are first downloaded into the app's Open folder, and the viewer intent
		// points at that local copy.
		File opened = new File(android.os.Environment.getExternalStorageDirectory(), "Buffalo/WebAccess/Open/doc.pdf");
		assertEquals(opened, new File(other.getData().getPath()));
		assertEquals("data of doc.pdf", new String(Files.readAllBytes(opened.toPath()), "UTF-8"));

		tap(icons, "pack.zip");
		App.idle(100);
		// An archive is refused: the phone vibrates for vibrate_length and no activity is started.
		assertEquals(wa.getResources().getInteger(R.integer.vibrate_length),
				shadowOf((Vibrator) wa.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNull(shadowOf(wa).getNextStartedActivityForResult());
	}
}
