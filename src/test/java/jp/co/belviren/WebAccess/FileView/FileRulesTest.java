/*
 * Checks the rules beneath the file jobs through the UI. It covers profile flags hiding actions,
 * declining an overwrite during paste, the share-days list and its expiry text, and the refusals
 * for low space or unmounted storage.
 */
package jp.co.belviren.WebAccess.FileView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.LocalFileSelect;
import jp.co.belviren.WebAccessBiz.R;

/** The rules beneath the file jobs: Biz flags, paste clashes, share days, free space. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest extends FileJobs {
	@Test
	public void profileFlagsHideTheirButtonsMenusAndLongTapItems() throws Exception {
		// The change runs before the profile is stored, so the app starts with URL making, move,
		// delete, upload and thumbnail rebuild all off.
		start(new Intent(Intent.ACTION_MAIN), p -> {
			p.mMakeURLFlg = p.mMoveFlg = p.mDeleteFlg = p.mUploadFlg = p.mRemakethumbnailFlg = false;
		});
		open("Photos");
		// menuShows closes the menu after each read, so the two checks don't affect each other.
		assertFalse(menuShows(R.id.menu_uploadmenu) || menuShows(R.id.menu_purge));
		assertTrue(menuShows(R.id.menu_mkdir));
		longTap("red.png");
		// With mMakeURLFlg off, both share rows must drop out, leaving Open and Download; NO
		// closes the list.
		assertEquals("[Open, Download]", items().toString());
		button(NO);
		menu(R.id.menu_edit);
		tap("red.png");
		assertFalse(shown(R.id.EditSharedButton) || shown(R.id.EditMoveButton) || shown(R.id.EditDeleteButton));
		assertTrue(shown(R.id.EditCopyButton) && shown(R.id.EditRenameButton) && shown(R.id.EditDownloadButton));
	}

	@Test
	public void decliningAnOverwriteSkipsThatFileAndKeepsThePasteList() throws Exception {
		start();
		write(nas("Photos/blue.txt"), "blue");
		// Only c++.txt exists in both folders, so it alone clashes, and the question must show its
		// '+' characters unchanged.
		write(nas("Photos/c++.txt"), "new");
		write(nas("Music/c++.txt"), "old");
		open("Photos");
		menu(R.id.menu_edit);
		tap("blue.txt");
		tap("c++.txt");
		click(R.id.EditCopyButton);
		back();
		back();
		open("Music");
		menu(R.id.menu_edit);
		click(R.id.EditPasteButton);
		assertEquals("c++.txt already exists. Overwrite it?", message());
		// Declining skips only that file: blue.txt is still pasted and Music's c++.txt keeps
		// "old".
		button(NO);
		shows("blue.txt");
		assertEquals("old", read(nas("Music/c++.txt")));
		assertEquals("blue", read(nas("Music/blue.txt")));
		menu(R.id.menu_edit);
		// The paste list still holds both files, as the count in the button label shows.
		assertEquals("Paste (2)", ((android.widget.TextView) wa.findViewById(R.id.EditPasteButton)).getText().toString());
	}

	@Test
	public void shareLastsOneToThirtyDays() throws Exception {
		start();
		longTap("notes.txt");
		choose(1);
		// Row 1 is Share by mail, whose days list has 30 rows starting at 1, so row 29 picks 30
		// days.
		assertEquals(30, dialog().getListView().getAdapter().getCount());
		assertEquals("1", items().get(0));
		choose(29);
		button(OK);
		App.waitFor(() -> shadowOf(wa).peekNextStartedActivity() != null);
		Calendar until = Calendar.getInstance();
		// The body must carry today plus 30 days in the device's date format.
		until.add(Calendar.DATE, 30);
		String text = shadowOf(wa).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("valid until:" + android.text.format.DateFormat.getDateFormat(wa).format(until.getTime())));
	}

	/**
	 * Downloads notes.txt to the picker's default folder, waits for a dialog titled with the
	 * refusal and dismisses it. For "No storage", storage is unmounted after the picker closes, so
	 * the check happens when the result comes back.
	 */
	private void download(String refused) {
		longTap("notes.txt");
		choose(3);
		LocalFileSelect pick = started(LocalFileSelect.class);
		pick.findViewById(R.id.local_select_complete).performClick();
		if (refused.equals("No storage")) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		}
		result(pick);
		App.waitFor(() -> dialog().isShowing() && refused.equals(shadowOf(dialog()).getTitle().toString()));
		button(OK);
	}

	@Test
	public void downloadNeedsFreeSpaceAndMountedStorage() throws Exception {
		start();
		// 100 blocks with none free must give "Not enough space". Next, 4 free blocks with storage
		// unmounted must give "No storage".
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		download("Not enough space");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 4, 4);
		download("No storage");
		// Neither refused download may reach the service's list.
		assertTrue(App.service.getList().isEmpty());
	}
}
