/*
 * Drives the file screen's upload and folder menus against a NAS folder tree that the tests also
 * read and write directly on disk. The tests cover making a folder, uploading picked local files,
 * gallery and camera results, reload, thumbnail rebuild, search, and files shared in by another
 * app. Each test starts the app, usually opens Photos, triggers a menu and answers the dialog or
 * activity result that follows. It then waits until the file exists on the NAS and the service has
 * nothing ongoing before it checks the grid.
 */
package jp.co.belviren.WebAccess.FileView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.LocalFileSelect;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;

/** The upload menu in a NAS folder, and files sent to the app by another app. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends FileJobs {
	/**
	 * Photos is the folder most tests work in, and its red.png supplies the picture bytes for the
	 * gallery and camera tests.
	 */
	private void inPhotos() throws Exception {
		start();
		open("Photos");
	}

	/**
	 * For each name, waits until the file exists on the NAS and the service's ongoing list is
	 * empty, so the grid is checked only after the transfer is over. dir is joined to the name as
	 * given, so it must end in a slash, as in "Photos/" + "sea+sky.png".
	 */
	private void uploaded(String dir, String... names) {
		for (String name : names) {
			App.waitFor(() -> nas(dir + name).isFile() && App.service.getOnGoingList().isEmpty());
			shows(name);
		}
	}

	@Test
	public void newFolderIsMadeInTheCurrentFolder() throws Exception {
		inPhotos();
		menu(R.id.menu_mkdir);
		type("2024");
		button(OK);
		shows("2024");
		// The folder is checked on the NAS itself, so a label shown in the grid without a real
		// folder behind it fails here.
		assertTrue(nas("Photos/2024").isDirectory());
	}

	@Test
	public void localFilesPickedAreUploaded() throws Exception {
		start();
		// The folder is made directly on the NAS, so reload is needed before the grid lists it;
		// its plus sign must survive the upload path for the files to land under Raw+Edit.
		nas("Raw+Edit").mkdirs();
		menu(R.id.menu_reload);
		shows("Raw+Edit");
		open("Raw+Edit");
		// ROOT_PATH is a private static field, so it is read by reflection; files written there
		// appear on the picker's first screen.
		java.lang.reflect.Field top = LocalFileSelect.class.getDeclaredField("ROOT_PATH");
		top.setAccessible(true);
		File phone = new File((String) top.get(null)); // where the picker starts
		write(new File(phone, "a.txt"), "aaa");
		write(new File(phone, "b.txt"), "bbb");
		menu(R.id.menu_file);
		// Entry 2 of the file menu's chooser is the one that opens LocalFileSelect, as started()
		// confirms.
		choose(2);
		LocalFileSelect pick = started(LocalFileSelect.class);
		ListView rows = (ListView) pick.findViewById(R.id.local_file_select_list_vsiew);
		item(rows, "a.txt");
		item(rows, "b.txt");
		pick.findViewById(R.id.local_select_complete).performClick();
		result(pick);
		uploaded("Raw+Edit/", "a.txt", "b.txt");
		assertEquals("bbb", read(nas("Raw+Edit/b.txt")));
		// The source on the phone keeps its content, so the upload copies the file and leaves it
		// in place.
		assertEquals("aaa", read(new File(phone, "a.txt")));
	}

	/** A gallery that has lost the picture: no row. */
	public static class Lost extends Gallery {
		/**
		 * Holds the last cursor handed out, so the test can check afterwards that the app closed
		 * it.
		 */
		static MatrixCursor cursor;

		/**
		 * Answers every query with an empty cursor that has the requested columns, so the picked
		 * Uri resolves to no row.
		 */
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return cursor = new MatrixCursor(p);
		}
	}

	@Test
	public void galleryPickIsUploaded() throws Exception {
		inPhotos();
		// The gallery picture gets the bytes of the NAS copy of red.png and a name with a plus
		// sign.
		Uri sea = gallery("sea+sky.png", read(nas("Photos/red.png")));
		menu(R.id.menu_file);
		choose(0);
		Intent pick = shadowOf(wa).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// a picture the gallery has lost: its error, and the gallery's cursor closed
		Robolectric.setupContentProvider(Lost.class, "lost");
		// The first answer to the pick request names the "lost" provider, which finds no row: the
		// app must show an error, dismissed by OK below, and close the cursor.
		shadowOf(wa).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://lost/1")));
		assertTrue(Lost.cursor.isClosed());
		button(OK);
		// The same pick request is answered again with a real picture, so one failed result must
		// not block the next.
		shadowOf(wa).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(sea));
		uploaded("Photos/", "sea+sky.png");
	}

	@Test
	public void cameraCaptureIsUploaded() throws Exception {
		inPhotos();
		menu(R.id.menu_pic_video);
		choose(0);
		Intent camera = shadowOf(wa).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write to the file in EXTRA_OUTPUT, so the test writes the picture
		// there itself and returns RESULT_OK with no data. The app must find the shot by the path
		// it chose, and the upload keeps that file's name.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(shot, read(nas("Photos/red.png")));
		shadowOf(wa).receiveResult(camera, Activity.RESULT_OK, null);
		uploaded("Photos/", shot.getName());
	}

	@Test
	public void reloadShowsFilesAddedOnTheNas() throws Exception {
		inPhotos();
		write(nas("Photos/new.txt"), "x");
		// The file added on the NAS is not listed until reload, so the grid is not re-read on its
		// own.
		assertEquals("[red.png]", names().toString());
		menu(R.id.menu_reload);
		shows("new.txt");
	}

	@Test
	public void rebuildThumbnailsTellsItIsDone() throws Exception {
		inPhotos();
		assertEquals("Rebuild thumbnails", App.menu(wa).findItem(R.id.menu_purge).getTitle().toString());
		menu(R.id.menu_purge);
		// The toast is waited for, not checked at once, because it may appear only after the menu
		// call returns.
		App.waitFor(() -> "The thumbnails of this folder will be rebuilt.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchFindsAFileAndOpensItsFolder() throws Exception {
		start();
		write(nas("Photos/Trips/sea.txt"), "x");
		menu(R.id.menu_search);
		type("sea");
		button(OK);
		// Waits for a result list holding the full NAS path; choose(0) then picks it, and its
		// parent folder Trips must open with only sea.txt.
		App.waitFor(() -> dialog().getListView() != null && items().contains("/Photos/Trips/sea.txt"));
		choose(0);
		App.waitFor(() -> header().equals("Trips"));
		assertEquals("[sea.txt]", names().toString());
		// a later error shows in its own dialog, not in the search dialog
		nas("Photos/Trips/2024").mkdir();
		menu(R.id.menu_mkdir);
		type("2024");
		button(OK);
		App.waitFor(() -> dialog().isShowing() && wa.getString(R.string.forbidden_error).equals(message()));
		assertNull(find(dialog().getWindow().getDecorView(), android.widget.EditText.class));
		button(OK);
		// up to a folder the NAS no longer has: this one stays
		assertTrue(nas("Photos").renameTo(nas("Pictures")));
		back();
		assertEquals("Trips", header());
		assertEquals("[sea.txt]", names().toString());
	}

	/** The send menu is off at the NAS root and uploads the sent files inside a folder. */
	private void sent(Intent send, String... names) throws Exception {
		// The share intent starts the app with a preparation step that does nothing. The
		// send-upload item must be hidden at the NAS root and shown once Music is open, and
		// WebAccess.streamPath must be null again after the upload.
		start(send, p -> { });
		assertFalse(menuShows(R.id.menu_send_upload));
		open("Music");
		assertTrue(menuShows(R.id.menu_send_upload));
		menu(R.id.menu_send_upload);
		uploaded("Music/", names);
		assertNull(WebAccess.streamPath);
	}

	@Test
	public void oneSentFileIsUploadedInAFolderNotAtTheRoot() throws Exception {
		// ACTION_SEND carries one file Uri in EXTRA_STREAM; the next test sends a list of Uris
		// under the same key with ACTION_SEND_MULTIPLE.
		File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		write(song, "id3");
		sent(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song)), "song.mp3");
		assertEquals("id3", read(nas("Music/song.mp3")));
	}

	@Test
	public void severalSentFilesAreUploaded() throws Exception {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Both Uris come from the fake gallery, so the files arrive as content Uris rather than
		// file paths.
		uris.add(gallery("a.mp3", "aa"));
		uris.add(gallery("b.mp3", "bb"));
		sent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris), "a.mp3", "b.mp3");
		assertEquals("bb", read(nas("Music/b.mp3")));
	}
}
