/*
 * Base for the file job tests. start brings up a NAS stub, stores a profile the test may change,
 * launches the app and taps the first NAS, leaving wa on the stub's root with grid set. The
 * helpers then act as a user would: tapping grid cells found by their shown name, opening menus,
 * pressing drawer and dialog buttons, and typing into dialogs. Each helper advances the main
 * looper so the app's posted work runs before the next step. Files are read and written as
 * ISO-8859-1, so each byte maps to one char and content compares exactly.
 */
package jp.co.belviren.WebAccess.FileView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.LocalFileSelect;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.biz.BizPreferenceAccessor.BizPreference;
import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

/** Base of the file job tests: the app opened on the profile's NAS, driven as a user would. */
abstract class FileJobs {
	static final int OK = android.content.DialogInterface.BUTTON_POSITIVE;
	static final int NO = android.content.DialogInterface.BUTTON_NEGATIVE;
	NasStub nas;
	File root;
	WebAccess wa;
	GridView grid;

	void start() throws Exception {
		start(new Intent(Intent.ACTION_MAIN), p -> { });
	}

	/** Starts the app with the intent (MAIN, or files sent to it), its profile changed first. */
	void start(Intent start, Consumer<BizPreference> change) throws Exception {
		// A fresh one-permit semaphore per test, so a permit still held by an earlier test can't
		// block taps here.
		WebAccess.touchSemaphore = new Semaphore(1);
		nas = App.startNas();
		root = App.folder(nas);
		// The profile is built with auto-login on, then passed to change and stored again, so the
		// app reads the test's edits.
		BizPreference p = App.profile(nas, true);
		change.accept(p);
		App.storeProfile(p);
		wa = App.launch(start);
		// a phone with 400 MB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
		App.tap((ListView) wa.findViewById(R.id.NasListView), 0);
		grid = (GridView) wa.findViewById(R.id.ThumbGridView);
		// The root listing is ready once the grid is shown and holds Music, a folder from the
		// sample tree.
		App.waitFor(() -> grid.isShown() && names().contains("Music"));
		// the splash's start of WebAccess stays queued as a start "for result"
		while (shadowOf(wa).getNextStartedActivityForResult() != null) { }
		// Both queues are drained so later checks see only the activities started by the test's
		// own steps.
		while (shadowOf(wa).getNextStartedActivity() != null) { }
	}

	@After
	public void stop() {
		nas.stop();
	}

	/** A file in the stand-in's folder. */
	File nas(String path) {
		return new File(root, path);
	}

	/**
	 * idle(0) comes first so pending adapter updates land before the grid's texts are read.
	 */
	List<String> names() {
		App.idle(0);
		return App.texts(grid);
	}

	void shows(String name) {
		App.waitFor(() -> names().contains(name));
	}

	void tap(String name) {
		// The name's place among the shown texts is used as both the child index and the position.
		// This holds only while each cell shows one text and the grid's first visible item is
		// position 0.
		int i = names().indexOf(name);
		grid.performItemClick(grid.getChildAt(i), i, 0);
		App.idle(0);
	}

	void longTap(String name) {
		int i = names().indexOf(name);
		// Calls the long-click listener directly with id 0; its return value is ignored.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, 0);
		App.idle(0);
	}

	String header() {
		return ((TextView) wa.findViewById(R.id.HeadCenterText)).getText().toString();
	}

	void open(String folder) {
		tap(folder);
		// The folder counts as entered once the centre header reads its name.
		App.waitFor(() -> header().equals(folder));
	}

	/** Back key; the edit drawer slides for a while. */
	void back() {
		wa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		App.idle(1000);
	}

	void menu(int id) {
		App.menu(wa).performIdentifierAction(id, 0);
		App.idle(1000);
	}

	boolean menuShows(int id) {
		// Reads one item's visibility, then closes the menu so the next menu call starts from a
		// closed menu.
		boolean shows = App.menu(wa).findItem(id).isVisible();
		wa.closeOptionsMenu();
		App.idle(0);
		return shows;
	}

	void click(int id) {
		wa.findViewById(id).performClick();
		App.idle(0);
	}

	boolean shown(int id) {
		return wa.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The activity the app started for a result, set up. */
	<T extends Activity> T started(Class<T> cls) {
		// Takes the next for-result intent off the queue and builds that activity on its own;
		// result must be called to hand its answer back to wa.
		return Robolectric.buildActivity(cls, shadowOf(wa).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands an activity's result back to the app. */
	void result(Activity a) {
		ShadowActivity s = shadowOf(a);
		// The result is delivered for the activity's own starting intent, which the shadow matches
		// to the request wa made.
		shadowOf(wa).receiveResult(a.getIntent(), s.getResultCode(), s.getResultIntent());
		App.idle(0);
	}

	/** In the folder picker: taps Download, confirms; returns the file once the service saved it. */
	File pickFolderAndSave(String name) {
		LocalFileSelect pick = started(LocalFileSelect.class);
		item((ListView) pick.findViewById(R.id.local_file_select_list_vsiew), "Download");
		pick.findViewById(R.id.local_select_complete).performClick();
		result(pick);
		// "DATAS" carries the picked folder's path, so the saved file is that folder plus the
		// name.
		File saved = new File(pick.getIntent().getStringExtra("DATAS"), name);
		// Done only when the file exists and the service's ongoing list is empty, so a
		// half-written file is not read.
		App.waitFor(() -> saved.isFile() && App.service.getOnGoingList().isEmpty());
		return saved;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		App.idle(0);
	}

	static String message() {
		CharSequence m = shadowOf(dialog()).getMessage();
		// Null when the dialog has no message, as with a list dialog.
		return m == null ? null : m.toString();
	}

	/** The rows of the latest list dialog. */
	static List<String> items() {
		App.idle(0);
		return App.texts(dialog().getListView());
	}

	/** Taps a row of the latest list dialog. */
	static void choose(int i) {
		App.tap(dialog().getListView(), i);
	}

	/** Taps the row whose first text is the name. */
	static void item(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row fresh and compares the first TextView found depth first. Throws an
			// AssertionError carrying the name when no row matches.
			if (find(list.getAdapter().getView(i, null, list), TextView.class).getText().toString().equals(name)) {
				App.tap(list, i);
				return;
			}
		}
		throw new AssertionError(name);
	}

	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		// Depth first, so the first match in child order wins; returns null when nothing under v
		// matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null) return t;
		}
		return null;
	}

	/** Types into the edit box of the latest dialog. */
	static void type(String text) {
		find(dialog().getWindow().getDecorView(), android.widget.EditText.class).setText(text);
		App.idle(0);
	}

	/** The file at the first URL in a text, fetched as a mail reader would. */
	static String fetch(String text) throws IOException {
		try (java.io.InputStream in = new java.net.URL(text.replaceAll("(?s).*?(http://\\S+).*", "$1")).openStream()) {
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}

	static String read(File file) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	static void write(File file, String bytes) throws IOException {
		// Parent folders are created first, so a file can be written into a folder the sample tree
		// lacks.
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), bytes.getBytes("ISO-8859-1"));
	}

	/** The phone's media provider: content://media/.../NAME has its DATA at DCIM/NAME. */
	public static class Gallery extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {android.provider.MediaStore.MediaColumns.DATA});
			c.addRow(new Object[] {new File(Environment.getExternalStorageDirectory(), "DCIM/" + u.getLastPathSegment()).getPath()});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A picture in the gallery; returns its content URI. */
	static Uri gallery(String name, String bytes) throws IOException {
		write(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), bytes);
		// Registered under the authority "media", which matches the content URI returned below.
		Robolectric.setupContentProvider(Gallery.class, "media");
		return Uri.parse("content://media/external/images/media/" + name);
	}
}
