/*
 * Tests the local file picker in its modes: multi-pick for upload, single pick, the
 * downloaded-files view and the download-folder choice. start() empties the picker's storage
 * folder, points external storage and its stats there, and opens the main screen through a
 * TransferTest.Relay to a stub NAS; stop() cancels transfers before closing both. select() checks
 * the request code and flags of the intent the main screen started and builds the picker from that
 * intent. finishWith() presses select and hands the picker's result back to the main screen, which
 * then uploads or downloads.
 */
package jp.co.belviren.WebAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

@RunWith(RobolectricTestRunner.class)
public class LocalFileSelectTest {
	private NasStub nas;
	private TransferTest.Relay relay;
	private File sd;
	private WebAccess wa;
	/**
	 * The intent of the last request, kept so finishWith() returns the result against that same
	 * request.
	 */
	private Intent asked;

	/**
	 * LocalFileSelect keeps the storage path of the first test that loaded it (a phone has one), with
	 * free space; emptied first, as earlier tests may have left files there.
	 */
	@Before
	public void start() throws Exception {
		sd = new File((String) ReflectionHelpers.getStaticField(LocalFileSelect.class, "ROOT_PATH"));
		if (sd.exists()) {
			// Deleting in reverse path order removes children before their folders, because
			// File.delete does nothing on a folder that still has contents.
			try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(sd.toPath())) {
				all.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		sd.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(sd.getPath()));
		org.robolectric.shadows.ShadowStatFs.registerStats(sd, 1 << 20, 1 << 20, 1 << 20);
		nas = App.startNas();
		relay = new TransferTest.Relay(nas.getPort());
		wa = relay.open(nas);
	}

	@After
	public void stop() throws Exception {
		// Transfers are cancelled first, so none is still using the relay or the NAS when they
		// close.
		App.service.cancelAll();
		relay.close();
		nas.stop();
	}

	/** Starts LocalFileSelect with the intent the app asked for, checking the request code and mode flags. */
	private LocalFileSelect select(int request, int flags) {
		ShadowActivity.IntentForResult r = shadowOf(wa).getNextStartedActivityForResult();
		// Code and flags are compared as one string, so a failure shows both values.
		assertEquals(request + " " + flags, r.requestCode + " " + r.intent.getFlags());
		asked = r.intent;
		LocalFileSelect s = Robolectric.buildActivity(LocalFileSelect.class, r.intent).setup().get();
		App.idle(0);
		return s;
	}

	private static ListView rows(Activity a) {
		return (ListView) a.findViewById(R.id.local_file_select_list_vsiew);
	}

	/** Presses the select button and hands the result back to the main screen. */
	private void finishWith(LocalFileSelect s) {
		s.findViewById(R.id.local_select_complete).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The picker runs as a separate activity here, so its result is passed to the main screen
		// by hand.
		shadowOf(wa).receiveResult(asked, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		App.idle(0);
	}

	private static void write(File f, String text) throws Exception {
		// Parent folders are made first, because Files.write does not create them.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void multiPickUploadsTheCheckedFiles() throws Exception {
		write(new File(sd, "a.txt"), "A");
		write(new File(sd, "b.txt"), "B");
		write(new File(sd, "c.txt"), "C");
		App.menu(wa).performIdentifierAction(R.id.menu_file, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		LocalFileSelect s = select(5, LocalFileSelect.MULTIPLE_PICK);
		// The first eight texts are the title, a folder row, then each file followed by its size.
		assertEquals("[Choose files, Buffalo, a.txt, 1B, b.txt, 1B, c.txt, 1B]", App.texts(rows(s).getRootView()).subList(0, 8).toString());
		// Row 0 is the folder, so rows 3 and 1 are c.txt and a.txt; b.txt stays unchecked and must
		// not reach the NAS.
		App.tap(rows(s), 3);
		App.tap(rows(s), 1);
		finishWith(s);
		App.waitFor(() -> TransferTest.ticker().equals("Upload finished"));
		File on = App.folder(nas);
		assertEquals("C A", read(new File(on, "c.txt")) + " " + read(new File(on, "a.txt")));
		assertFalse(new File(on, "b.txt").exists());
		// The grid lists the two folders first, then files by name, with notes.txt already on the
		// NAS.
		assertEquals("[Music, Photos, a.txt, c.txt, notes.txt]", App.texts(wa.findViewById(R.id.ThumbGridView)).toString());
	}

	@Test
	public void singlePickListsTheStorageAndReturnsTheCheckedFile() throws Exception {
		write(new File(sd, "a.txt"), "A");
		// Started directly with a bare intent and no mode flags, the picker returns the full path
		// of each checked file under "DATAS".
		LocalFileSelect s = Robolectric.buildActivity(LocalFileSelect.class, new Intent(wa, LocalFileSelect.class)).setup().get();
		assertEquals("[Choose files, Buffalo, a.txt, 1B]", App.texts(rows(s).getRootView()).subList(0, 4).toString());
		App.tap(rows(s), 1);
		s.findViewById(R.id.local_select_complete).performClick();
		assertEquals("[" + sd + "/a.txt]", shadowOf(s).getResultIntent().getStringArrayListExtra("DATAS").toString());
	}

	@Test
	public void downloadedFilesOpenOnTapAndAreDeletedOnLongTap() throws Exception {
		File x = TransferTest.local("Download/x.txt");
		File y = TransferTest.local("Download/y.txt");
		write(x, "x");
		write(y, "y");
		App.menu(wa).performIdentifierAction(R.id.menu_download_files, 0);
		// The downloaded-files view comes up with request code 7 and the VIEW flag, and it lists
		// only the files, each followed by its size.
		LocalFileSelect s = select(7, LocalFileSelect.VIEW);
		ListView list = rows(s);
		assertEquals("[Downloaded files, x.txt, 1B, y.txt, 1B]", App.texts(list.getRootView()).toString());
		// Tapping x.txt starts ACTION_VIEW with its file Uri and the text/plain type.
		App.tap(list, 0);
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " file://" + x.getPath() + " text/plain", view.getAction() + " " + view.getData() + " " + view.getType());
		// A press held past the long-press time, then released: only the delete question, no viewer.
		android.view.View row = list.getChildAt(1);
		float cx = row.getLeft() + row.getWidth() / 2f, cy = row.getTop() + row.getHeight() / 2f;
		long down = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, cx, cy, 0));
		// The press is held for 2000 ms, past the long-press time, before the up event is sent.
		App.idle(2000);
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, cx, cy, 0));
		App.idle(100);
		// Drains every started activity, and none of them may be ACTION_VIEW.
		for (Intent i; (i = shadowOf(s).getNextStartedActivity()) != null; ) assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
		// Confirming the question deletes y.txt from disk and from the list.
		TransferTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(y.exists());
		assertEquals("[Downloaded files, x.txt, 1B]", App.texts(list.getRootView()).toString());
	}

	@Test
	public void folderPickTakesTheLongTappedFileThere() throws Exception {
		GridView icons = (GridView) wa.findViewById(R.id.ThumbGridView);
		// Cell 2 is notes.txt, after the Music and Photos folders. Entry 3 of its long-tap menu
		// requests a folder with code 9 and SINGLE_DIRECTORY_PICK.
		icons.getOnItemLongClickListener().onItemLongClick(icons, icons.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		LocalFileSelect s = select(9, LocalFileSelect.SINGLE_DIRECTORY_PICK);
		assertEquals("[Choose a download folder, CapturedImage, Download, Open, Temp]", App.texts(rows(s).getRootView()).subList(0, 5).toString());
		// Only folders are listed under the title, so row 1 is Download, where notes.txt is then
		// saved.
		App.tap(rows(s), 1);
		finishWith(s);
		App.waitFor(() -> TransferTest.ticker().equals("Download finished"));
		assertEquals("hello", read(new File(sd, "Buffalo/WebAccess/Download/notes.txt")));
	}
}
