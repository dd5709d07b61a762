package jp.co.belviren.WebAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.belviren.WebAccessBiz.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static WebAccessPreferenceActivity openSettings(WebAccess wa) {
		App.menu(wa).performIdentifierAction(R.id.menu_preference, 0);
		// The settings screen is built from the intent the menu started, rather than launched by
		// Robolectric on its own.
		Intent i = shadowOf(wa).getNextStartedActivity();
		WebAccessPreferenceActivity s = Robolectric.buildActivity(WebAccessPreferenceActivity.class, i).setup().get();
		App.idle(0);
		return s;
	}

	/** Taps a list setting and picks an entry in its dialog. */
	private static void choose(ListView rows, int row, int entry) {
		App.tap(rows, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		App.idle(0);
	}

	private static String dialog(ListView rows, int row) {
		App.tap(rows, row);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Returns "title: message", so a single assertEquals checks both parts of the dialog.
		return d.getTitle() + ": " + d.getMessage();
	}

	@Test
	public void settingsAreSavedOfferARestartForTheBackgroundAndLastAcrossStarts() throws Exception {
		WebAccess wa = App.launch();
		WebAccessPreferenceActivity s = openSettings(wa);
		ListView rows = s.getListView();
		// Entry 1 of row 0, entry 3 of row 1 and entry 2 of row 2 are read back after restart as
		// background 1, quality 640x480 and a 5 s interval.
		choose(rows, 0, 1);
		choose(rows, 1, 3);
		choose(rows, 2, 2);
		assertEquals("Copyright: Copyright (C) the WebAccess authors. All rights reserved.", dialog(rows, 3));
		assertEquals("Version: WebAccess A : 1.0\nWebAccess for Business : 1.0", dialog(rows, 6));
		App.tap(rows, 4);
		assertEquals("http://localhost:8580/help.html", shadowOf(s).getNextStartedActivity().getDataString());
		App.tap(rows, 5);
		assertEquals("http://localhost:8580/privacy.html", shadowOf(s).getNextStartedActivity().getDataString());
		// Row 7 is built by the adapter, and its button must finish the settings screen.
		rows.getAdapter().getView(7, null, rows).findViewById(R.id.button).performClick();
		assertTrue(s.isFinishing());

		// Pause then resume the main screen, as when it returns from settings, so it notices the
		// changed background.
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(wa);
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(wa);
		App.idle(0);
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Background changed", shadowOf(restart).getTitle().toString());
		// OK on the restart dialog finishes the main screen and starts a new WebAccess.
		TransferTest.ok(restart);
		assertTrue(wa.isFinishing());
		assertEquals(WebAccess.class.getName(), shadowOf(wa).getNextStartedActivity().getComponent().getClassName());

		WebAccess next = App.launch();
		SettingController.Settings set = next.getSetting().load();
		assertEquals("1 640x480 5", set.mBackground + " " + set.mImageQuality.first + "x" + set.mImageQuality.second + " " + set.mSlideInterval);
		rows = openSettings(next).getListView();
		String shown = "";
		for (int row = 0; row < 3; row++) {
			shown += ((android.widget.TextView) rows.getAdapter().getView(row, null, rows).findViewById(android.R.id.summary)).getText() + ";";
		}
		assertEquals("White;Small (640x480);5 seconds;", shown);
	}
}
