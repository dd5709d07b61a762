/*
 * Exercises the NAS list screens under Robolectric. One test fills a NAS form row by row and saves
 * it through the back-key prompt; another checks when two entries count as equal; the last runs
 * the first-run wizard against a NasStub server. The wizard test reaches NasViewController's
 * private dialog and NAS fields by reflection and polls them, because the lookup and login run off
 * the main thread while the test thread waits. The after hook stops the stub when a test started
 * one.
 */
package jp.co.belviren.WebAccess.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

/** NAS list jobs: the NAS form and the first-run wizard. */
@RunWith(RobolectricTestRunner.class)
public class NasListTest {
	/**
	 * Only the wizard test sets this; the null check in stop() covers the other tests.
	 */
	private NasStub nas;

	@After
	public void stop() {
		if (nas != null) nas.stop();
	}

	/** Taps a preference row; for a text, types it into the row's dialog and presses OK. */
	private static void fill(NasPreferenceActivity a, String key, String text) {
		// The row is found by comparing adapter items to the preference object itself, so the
		// click lands on the right position whatever rows come before it.
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) == a.findPreference(key)) lv.performItemClick(null, i, i);
		}
		App.idle(0);
		// A null text is for a row whose click alone changes it, such as the DNS check; it opens
		// no dialog to fill.
		if (text == null) return;
		EditTextPreference p = (EditTextPreference) a.findPreference(key);
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle(0);
	}

	@Test
	public void aNasReachedByExternalDnsIsSavedWithoutANasName() {
		WebAccess wa = App.launch();
		NasPreferenceActivity n = Robolectric.buildActivity(NasPreferenceActivity.class, new Intent(wa, NasPreferenceActivity.class)).setup().get();
		fill(n, "Name", "Office NAS");
		fill(n, "external_dns_check", null);
		fill(n, "external_dns_name", "nas.example:8080");
		// Back on an edited form asks whether to save. The positive answer writes
		// nas_preference0.xml, which is then read straight from the preference folder.
		n.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(wa.getString(R.string.nas_edit_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle(0);
		NasPreferenceAccessor.NasPreference saved = NasPreferenceAccessor.loadPrefFileNas(wa, new File(PreferencesAccessor.getPrefDir(wa) + "nas_preference0.xml"));
		// Name, DNS name and check flag go into one string, so a failure shows all three at once.
		assertEquals("Office NAS nas.example:8080 true", saved.mName + " " + saved.mDnsName + " " + saved.mDnsCheck);
	}

	@Test
	public void entriesWithTheSameVersionAreEqual() {
		Nas a = new Nas("office", "localhost"), b = new Nas("office", "localhost");
		// 3.2 parsed twice gives the same double, so nasEquals counts the two entries as one.
		a.setVersion(Double.parseDouble("3.2"));
		b.setVersion(Double.parseDouble("3.2"));
		assertTrue(a.nasEquals(b));
	}

	@Test
	public void firstRunWizardTurnsWithTheScreenAndLooksTheNasUpAndLogsInOffTheMainThread() throws Exception {
		nas = App.startNas();
		nas.stop();
		// App.startNas chooses its own port, so the stub is stopped and started again on the port
		// the lookup goes to.
		nas.start(8580); // buffalonas_url = localhost:8580
		WebAccess wa = App.launch();
		NasViewController list = (NasViewController) WebAccess.mOptionsMenuListener;
		NasViewController.NasOpenDialog wizard = ReflectionHelpers.getField(list, "mNasOpenDialog");
		wizard.showTopDialog(wa);
		// A copy of the current configuration set to landscape is handed to the activity to mimic
		// a turn. The wizard must survive it, so the latest dialog is fetched after the turn.
		Configuration turned = new Configuration(wa.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		wa.onConfigurationChanged(turned);
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		welcome.findViewById(R.id.text1).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.NasNameEditText)).setText("office nas");
		name.findViewById(R.id.btnNext).performClick();
		App.idle(0);
		// The lookup finds the NAS while the main thread is not run.
		for (long end = System.currentTimeMillis() + 20000; ((Nas) ReflectionHelpers.getField(list, "mNas")).getNasUrl().isEmpty(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		assertEquals(nas.getBaseUrl(), ((Nas) ReflectionHelpers.getField(list, "mNas")).getNasUrl());
		// Nothing is open to guests there, so the wizard asks for a user.
		App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.userNameEditText) != null);
		Dialog user = ShadowDialog.getLatestDialog();
		// A second turn mid-wizard must keep the user page. The dialog fetched after the turn
		// replaces the reference taken before it.
		wa.onConfigurationChanged(turned);
		user = ShadowDialog.getLatestDialog();
		assertTrue(user.isShowing());
		((EditText) user.findViewById(R.id.userNameEditText)).setText("admin");
		((EditText) user.findViewById(R.id.passwordEditText)).setText("secret");
		user.findViewById(R.id.btnNext).performClick();
		// Next has returned with a spinner up: the login runs off the main thread.
		assertTrue(user.isShowing());
		App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnFinish) != null);
		// The user dialog closes only once the finish page appears, after the login thread has
		// answered.
		assertTrue(!user.isShowing());
	}
}
