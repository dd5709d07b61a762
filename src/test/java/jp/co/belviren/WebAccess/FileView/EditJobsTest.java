/*
 * Drives edit mode and the long-tap menu end to end against the NAS stub. Each test starts the app
 * through FileJobs, then checks or long-taps grid items and presses drawer buttons or dialog rows.
 * Results are checked on the stub's folder on disk, in the grid's names, in the mail intent the
 * app starts, or in the downloaded file.
 */
package jp.co.belviren.WebAccess.FileView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;

/** Edit mode (items checked in a folder, the edit drawer's buttons) and the long-tap menu. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest extends FileJobs {
	/**
	 * A button counts as usable only when it is both visible and enabled.
	 */
	private boolean on(int id) {
		return shown(id) && wa.findViewById(id).isEnabled();
	}

	/** Checks the items in Photos, after making the folders among them. */
	private void check(String... names) throws Exception {
		start();
		for (String name : names) {
			nas("Photos/" + name).mkdir();
		}
		open("Photos");
		menu(R.id.menu_edit);
		for (String name : names) {
			tap(name);
		}
	}

	/** Copy or move in Photos, then paste in Music. */
	private void pasteInMusic(int button) {
		// After copy or move, paste must be disabled in the source folder. Two back presses then
		// leave edit mode and Photos, so Music can be opened from the top grid.
		click(button);
		assertFalse(wa.findViewById(R.id.EditPasteButton).isEnabled());
		back();
		back();
		open("Music");
		menu(R.id.menu_edit);
		assertTrue(on(R.id.EditPasteButton));
		click(R.id.EditPasteButton);
	}

	private String mailed() {
		App.waitFor(() -> shadowOf(wa).peekNextStartedActivity() != null);
		Intent mail = shadowOf(wa).getNextStartedActivity();
		// The mail must be a SENDTO with a bare mailto: URI, that is with no recipient. Only the
		// body is returned for further checks.
		assertEquals(Intent.ACTION_SENDTO + " mailto:", mail.getAction() + " " + mail.getDataString());
		return mail.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void copyPastesIntoAnotherFolderButNotItsOwn() throws Exception {
		// Calling check() with no names opens Photos in edit mode with nothing checked, so every
		// action button must be unusable.
		check();
		for (int id : new int[] {R.id.EditCopyButton, R.id.EditMoveButton, R.id.EditRenameButton,
				R.id.EditDeleteButton, R.id.EditSharedButton, R.id.EditDownloadButton}) {
			assertFalse(on(id));
		}
		tap("red.png");
		// start creates touchSemaphore with one permit, and that permit must be free again after
		// the tap.
		assertEquals(1, WebAccess.touchSemaphore.availablePermits());
		assertTrue(on(R.id.EditCopyButton));
		pasteInMusic(R.id.EditCopyButton);
		shows("red.png");
		assertTrue(nas("Music/red.png").isFile() && nas("Photos/red.png").isFile());
	}

	@Test
	public void moveAsksBeforeOverwritingAName() throws Exception {
		check("red.png");
		// Music gets a clashing red.png with different bytes, so the move has to ask before
		// overwriting. After OK, Music must hold the original PNG bytes and Photos must have lost
		// the file.
		write(nas("Music/red.png"), "old");
		String png = read(nas("Photos/red.png"));
		pasteInMusic(R.id.EditMoveButton);
		assertEquals("red.png already exists. Overwrite it?", message());
		button(OK);
		App.waitFor(() -> !nas("Photos/red.png").exists());
		assertEquals(png, read(nas("Music/red.png")));
		assertEquals("[red.png]", names().toString());
	}

	@Test
	public void renameGivesTheCheckedFileTheTypedName() throws Exception {
		check("red.png");
		click(R.id.EditRenameButton);
		type("blue.png");
		button(OK);
		shows("blue.png");
		assertEquals("[blue.png]", names().toString());
		// On disk, Photos must hold only the new name, which proves the old name is gone.
		assertEquals("[blue.png]", java.util.Arrays.toString(nas("Photos").list()));
	}

	@Test
	public void deleteRemovesEveryCheckedItem() throws Exception {
		// Trips is a new folder and red.png a file, so one delete has to remove both kinds of
		// item.
		check("Trips", "red.png");
		click(R.id.EditDeleteButton);
		button(OK);
		App.waitFor(() -> names().isEmpty());
		assertEquals(0, nas("Photos").list().length);
	}

	@Test
	public void shareByMailMailsTheShareUrl() throws Exception {
		check("red.png");
		click(R.id.EditSharedButton);
		// The share-days list starts at 1 (FileRulesTest checks this), so row 6 picks 7 days.
		choose(6);
		button(OK);
		String text = mailed();
		assertTrue(text, text.contains("/Photos/red.png"));
		// fetch downloads the first http URL in the body; its bytes must equal the file on the
		// stub.
		assertEquals(read(nas("Photos/red.png")), fetch(text));
	}

	@Test
	public void downloadSavesTheFileInThePickedFolder() throws Exception {
		check("red.png");
		click(R.id.EditDownloadButton);
		assertEquals(read(nas("Photos/red.png")), read(pickFolderAndSave("red.png")));
	}

	private void longTap(int row) throws Exception {
		start();
		longTap("notes.txt");
		// With every flag on, the long-tap menu lists these four actions, and the row index picks
		// one of them.
		assertEquals("[Open, Share by mail, Share as link, Download]", items().toString());
		choose(row);
	}

	@Test
	public void longTapOpenDownloadsTheFileForAViewer() throws Exception {
		longTap(0);
		App.waitFor(() -> shadowOf(wa).peekNextStartedActivityForResult() != null);
		Intent view = shadowOf(wa).getNextStartedActivityForResult().intent;
		// Open first downloads the file, then starts ACTION_VIEW for text/plain for a result on
		// the local copy. That copy must contain the stub's "hello".
		assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
		assertEquals("hello", read(new File(view.getData().getPath())));
	}

	@Test
	public void longTapShareByMailMailsTheShareUrl() throws Exception {
		longTap(1);
		button(OK);
		String text = mailed();
		assertTrue(text, text.contains("/notes.txt"));
		assertEquals("hello", fetch(text));
	}

	@Test
	public void longTapShareLinkShowsTheUrlAndCopiesIt() throws Exception {
		longTap(2);
		button(OK);
		// The URL dialog follows the confirmation once the link has been made. Its OK must leave
		// the same URL on the clipboard.
		App.waitFor(() -> message() != null && message().startsWith("http://"));
		String url = message();
		button(OK);
		assertEquals(url, ((android.text.ClipboardManager) wa.getSystemService("clipboard")).getText().toString());
		assertEquals("hello", fetch(url));
	}

	@Test
	public void longTapDownloadSavesTheFileInThePickedFolder() throws Exception {
		longTap(3);
		assertEquals("hello", read(pickFolderAndSave("notes.txt")));
	}
}
