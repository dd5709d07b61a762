/*
 * Drives the Biz profile rules through the real activities under Robolectric, with the BizHost
 * helpers storing a profile, serving lists and reading the dialog that is showing. The first two
 * tests edit the form: one arrives from the main menu, the other opens a stored file directly.
 * made writes a profile and loads it into a Biz for the make-datetime compare. runs launches the
 * app on a stored profile and reports whether startup got past the white or black list, ending
 * with the shutdown dialog dismissed.
 */
package jp.co.belviren.WebAccess.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;

/** The rules the Biz jobs rest on: required fields, the newer-profile compare, lists and policy. */
public class BizRulesTest extends BizHost {

	@Test
	public void okWithEmptyRequiredFieldsListsThemAndOffersNoSave() {
		WebAccess wa = App.launch();
		App.menu(wa).performIdentifierAction(R.id.menu_manager, 0);
		Intent edit = shadowOf(wa).getNextStartedActivity();
		// The intent started by the manager menu is replayed into a real BizPreferenceActivity, so
		// the form opens with whatever extras the menu gave it.
		BizPreferenceActivity b = Robolectric.buildActivity(BizPreferenceActivity.class, edit).setup().get();
		// Turning extension_flg on makes the extension list required. The whitelist flag stays
		// off, which is why the whitelist must not be named in the message checked below.
		tap(b, "extension_flg");
		button(b, "biz_ok");
		String m = message();
		for (int item : new int[] {R.string.manager_password, R.string.biz_apply_password, R.string.biznas_list, R.string.extension_list}) {
			assertTrue(m, m.contains(text(item)));
		}
		assertFalse(m.contains(text(R.string.biz_whitelist)));
		// While fields are missing, the save button is GONE, not just disabled. The neutral button
		// is then the only way out: it finishes the activity and writes no biz_preference0.xml.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(b.isFinishing());
		assertFalse(new File(dir(), "biz_preference0.xml").exists());
	}

	@Test
	public void listDialogsAddNoDuplicateAndKeepAListEmptiedByInit() {
		BizPreferenceAccessor.BizPreference p = pref();
		p.mExtensionFlg = true;
		p.mExtensionList.add("png");
		store(p);
		// The FILE_NAME extra makes the activity open the profile just stored, skipping the menu.
		Intent edit = new Intent().putExtra("FILE_NAME", dir() + "biz_preference0.xml");
		BizPreferenceActivity b = Robolectric.buildActivity(BizPreferenceActivity.class, edit).setup().get();
		StringListPreference extensions = (StringListPreference) b.findPreference("extension_list");
		tap(b, "extension_list");
		View v = extensions.getDialog().getWindow().getDecorView();
		((EditText) v.findViewWithTag("text")).setText("png");
		// The field holds "png", which is already in the list. Even after a tap on the list's
		// first row, the add button stays disabled, so the duplicate cannot be appended.
		App.tap((ListView) v.findViewWithTag("list"), 0);
		assertFalse(v.findViewWithTag("add").isEnabled());
		press((AlertDialog) extensions.getDialog(), AlertDialog.BUTTON_NEGATIVE);

		BizNasListPreference nasList = (BizNasListPreference) b.findPreference("biznas_list");
		// init() empties both lists in memory. Opening each dialog again and pressing OK must
		// leave both at size zero, not bring the stored entries back.
		extensions.init();
		nasList.init();
		for (String key : new String[] {"extension_list", "biznas_list"}) {
			tap(b, key);
			press((AlertDialog) ((DialogPreference) b.findPreference(key)).getDialog(), AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals(0, extensions.getList().size());
		assertEquals(0, nasList.getList().size());
	}

	/**
	 * Writes a profile holding only the given make datetime to made.xml and loads it into a fresh
	 * Biz, so the compare sees the value after a real write and read. Every call reuses the same
	 * file, but the returned Biz has already loaded it. mkdirs covers the first call, when the
	 * folder may not exist.
	 */
	static Biz made(String datetime) {
		BizPreferenceAccessor.BizPreference p = new BizPreferenceAccessor.BizPreference();
		p.mMakeDatetime = datetime;
		File f = new File(dir(), "made.xml");
		f.getParentFile().mkdirs();
		BizPreferenceAccessor.outputPrefFile(RuntimeEnvironment.getApplication(), f.getPath(), p);
		Biz biz = new Biz();
		biz.setPreference(RuntimeEnvironment.getApplication(), f);
		biz.loadPref();
		return biz;
	}

	@Test
	public void aProfileIsNewerByItsMakeDatetimeAndAnEqualOneCounts() {
		// comparisonMakeDatetime(other) is true when other is as new or newer. Jan 15 against Jan
		// 16 gives true, the reverse false, and an equal stamp true. An unparseable stamp on the
		// other side gives false; an empty stamp on the caller gives true.
		Biz jan15 = made("Tue Jan 15 10:30:00 UTC 2013"), jan16 = made("Wed Jan 16 09:00:00 UTC 2013");
		assertTrue(jan15.comparisonMakeDatetime(jan16));
		assertFalse(jan16.comparisonMakeDatetime(jan15));
		assertTrue(jan15.comparisonMakeDatetime(made("Tue Jan 15 10:30:00 UTC 2013")));
		assertFalse(jan15.comparisonMakeDatetime(made("garbled")));
		assertTrue(made("").comparisonMakeDatetime(jan15));
	}

	/** Launches with the stored profile; true when it ran (NAS listed), false when it shut down. */
	static boolean runs(BizPreferenceAccessor.BizPreference p) {
		store(p);
		WebAccess wa = App.launch();
		// A shutdown is recognised only by a showing dialog titled with the shutdown string; any
		// other dialog counts as a normal start. Pressing OK then clears the shutdown dialog
		// before the next launch.
		boolean shut = dialog() != null && dialog().isShowing() && text(R.string.shutdown).equals(shadowOf(dialog()).getTitle().toString());
		assertEquals(shut ? "[]" : "[Office NAS]", nasList(wa));
		if (shut) press(dialog(), AlertDialog.BUTTON_POSITIVE);
		return !shut;
	}

	@Test
	public void downloadedWhiteAndBlackListsDecideTheDevice() {
		String id = deviceId();
		BizPreferenceAccessor.BizPreference p = pref();
		p.mWhitelistFlg = true;
		p.mWhitelistURL = url("staff.csv");
		p.mWhitelistName = "staff.csv";
		// With the device id in the served whitelist the app runs; with it removed, the same
		// profile shuts the app down. A blacklist without the id lets it run.
		list("staff.csv", "A_OTHER, " + id);
		assertTrue(runs(p));
		list("staff.csv", "A_OTHER");
		assertFalse(runs(p));
		p.mWhitelistFlg = false;
		p.mBlacklistFlg = true;
		p.mBlacklistURL = url("banned.csv");
		p.mBlacklistName = "banned.csv";
		list("banned.csv", "A_OTHER");
		assertTrue(runs(p));
	}

	@Test
	public void aFailedListShutsTheAppUnderRejectButOnlyWarnsUnderAccept() {
		BizPreferenceAccessor.BizPreference p = pref();
		// gone.csv is never given to list, so fetching the blacklist fails. With the policy flag
		// on, the failure message and the device message are joined by a newline, and no NAS is
		// listed.
		p.mWebServerURL = url("office.bizprofile");
		p.mBlacklistFlg = true;
		p.mBlacklistURL = url("gone.csv");
		p.mBlacklistName = "gone.csv";
		p.mProfilePolicyFlg = true;
		serve(p);
		store(p);
		WebAccess wa = App.launch();
		assertEquals(text(R.string.biz_webserver_userlist_faild) + "\n" + text(R.string.biz_terminal_injustice), message());
		assertEquals("[]", nasList(wa));

		// The profile changed, so it is served and stored again. With the policy flag off, the
		// same failure only warns: the device line is absent and the NAS stays listed.
		p.mProfilePolicyFlg = false;
		serve(p);
		store(p);
		wa = App.launch();
		assertEquals(text(R.string.biz_webserver_userlist_faild), message());
		assertEquals("[Office NAS]", nasList(wa));
	}

	@Test
	public void underRejectAProfileMissingOnItsServerLimitsTheApp() {
		BizPreferenceAccessor.BizPreference p = pref();
		p.mWebServerURL = url("office.bizprofile");
		p.mProfilePolicyFlg = true;
		store(p);
		WebAccess wa = App.launch();
		assertTrue(message().contains(text(R.string.profile_policy_check)));
		// The download entry is filtered out of the long-tap menu, so an empty result shows the
		// limit is in force.
		assertFalse(BizMenuAccessController.getInstance().longTapMenuAccessController(wa, new String[] {text(R.string.download)}).length > 0);
	}
}
