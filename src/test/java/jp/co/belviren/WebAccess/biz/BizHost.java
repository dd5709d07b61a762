/*
 * Shared base for the Biz profile tests. Before each test it resets WebAccessBiz's static flags,
 * prepares the app host, starts a NasStub and gives it a fresh temporary web root, so profiles and
 * CSV lists written there can be fetched from url(). The helpers build, store, export and serve
 * profiles through the app's own accessors. They also drive dialogs and PreferenceActivity rows as
 * a user would, idling the main looper after each click so listeners have run before the test
 * looks.
 */
package jp.co.belviren.WebAccess.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

/** Host for the Biz tests: the NAS stand-in with its web root, and helpers that drive the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BizHost {
	/**
	 * Static so the static helpers can reach the current test's server and web root; start
	 * reassigns both for every test.
	 */
	static NasStub nas;
	static File web;

	@Before
	public void start() throws Exception {
		// These statics outlive any activity, so they are reset to keep an earlier test's shutdown
		// state or profile path from carrying over.
		WebAccessBiz.isShutDown = false;
		WebAccessBiz.intentBizprofilePath = "";
		App.host();
		nas = App.startNas();
		web = Files.createTempDirectory("web").toFile();
		nas.setWebRoot(web);
	}

	@After
	public void stop() {
		nas.stop();
	}

	static String dir() {
		return PreferencesAccessor.getPrefDir(RuntimeEnvironment.getApplication());
	}

	static String url(String file) {
		return nas.getBaseUrl() + "/web/" + file;
	}

	/** App.profile's admin profile, not stored. */
	static BizPreferenceAccessor.BizPreference pref() {
		BizPreferenceAccessor.BizPreference p = App.profile(nas, true);
		// Deleting the file App.profile wrote leaves no stored profile, so each test decides
		// itself whether to store or serve the object.
		new File(dir(), "biz_preference0.xml").delete();
		p.mProfileName = "office.bizprofile";
		return p;
	}

	/** Stores the profile where the app keeps its own (biz_preference0.xml) with its apply password. */
	static void store(BizPreferenceAccessor.BizPreference p) {
		android.content.Context c = RuntimeEnvironment.getApplication();
		// The apply password goes into its own file, the path ApplyPasswordAccessor reads it back
		// from.
		BizPreferenceAccessor.outputPrefFile(c, dir() + "biz_preference0.xml", p);
		ApplyPasswordAccessor.ApplyPasswordPreference a = new ApplyPasswordAccessor.ApplyPasswordPreference();
		a.mApplyPassword = p.mBizApplyPassword;
		ApplyPasswordAccessor.outputPrefFile(c, ApplyPasswordAccessor.getPrefFilePathPass(c), a);
	}

	/** Exports as BizPreferenceActivity's OK does: the encrypted .bizprofile and CSV lists to storage. */
	static File export(BizPreferenceAccessor.BizPreference p) {
		// A bare activity gives the accessors a Context without launching the app.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		File tmp = new File(dir(), "export.xml");
		BizPreferenceAccessor.outputPrefFile(a, tmp.getPath(), p);
		Biz biz = new Biz();
		// The profile goes through a temporary XML file so Biz loads it as it would from disk; the
		// file is deleted once loaded.
		biz.setPreference(a, tmp);
		biz.loadPref();
		tmp.delete();
		BizFilePorter.getInstance().init(a);
		// savePorterBiz returns the profile's name first and its CSV list names after it. The
		// lists are exported without encryption, and the profile last with Encryption, whose path
		// is returned.
		ArrayList<String> names = BizFilePorter.getInstance().savePorterBiz(biz);
		for (int i = 1; i < names.size(); i++) {
			BizFilePorter.getInstance().exportPreferenceFileSd(names.get(i), null, p.mBizApplyPassword);
		}
		return new File(BizFilePorter.getInstance().exportPreferenceFileSd(names.get(0), "Encryption", p.mBizApplyPassword));
	}

	/** Puts the exported profile on the web server. */
	static void serve(BizPreferenceAccessor.BizPreference p) {
		File f = export(p);
		// Moving the file into the web root makes it reachable at url() with its name.
		f.renameTo(new File(web, f.getName()));
	}

	static String deviceId() {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		// makeID is called first so loadID has an id to return.
		BizID.getInstance().makeID(a);
		return BizID.getInstance().loadID(a);
	}

	/** A list file on the web server, written by the app's CSV writer. */
	static void list(String name, String... ids) {
		CSVPreferenceAccessor.CSVPreference c = new CSVPreferenceAccessor.CSVPreference();
		for (String id : ids) c.mCSVlist.add(id);
		CSVPreferenceAccessor.outputPrefFile(RuntimeEnvironment.getApplication(), new File(web, name).getPath(), c);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		App.idle(0);
	}

	/** Types into the latest dialog's own edit box and presses a button. */
	static void answer(String text, int which) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		press(d, which);
	}

	static String nasList(WebAccess wa) {
		return App.texts(wa.findViewById(R.id.NasListView)).toString();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static int row(PreferenceActivity a, String key) {
		App.idle(0);
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Items are matched by identity against the adapter, so only a preference actually
			// listed is found; a missing key fails with the key as the message.
			if (lv.getAdapter().getItem(i) == a.findPreference(key)) return i;
		}
		throw new AssertionError(key);
	}

	/** Taps a preference row as the user does. */
	static void tap(PreferenceActivity a, String key) {
		int i = row(a, key);
		// performItemClick goes through the list's item click listener, the path
		// PreferenceActivity uses to open a preference.
		a.getListView().performItemClick(null, i, i);
		App.idle(0);
	}

	/** Presses the button of a ButtonPreference row. */
	static void button(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		// The row view is built from the adapter and its R.id.button clicked, since the row may
		// not be laid out on screen.
		lv.getAdapter().getView(row(a, key), null, lv).findViewById(R.id.button).performClick();
		App.idle(0);
	}

	/** Taps a dialog preference, types into its edit box (tag; null: EditTextPreference's), adds to a list, presses OK. */
	static void fill(PreferenceActivity a, String key, String tag, String value) {
		tap(a, key);
		DialogPreference p = (DialogPreference) a.findPreference(key);
		View v = p.getDialog().getWindow().getDecorView();
		((EditText) (tag == null ? ((EditTextPreference) p).getEditText() : v.findViewWithTag(tag))).setText(value);
		// List editors have an add button that moves the typed text into the list before OK is
		// pressed.
		if (v.findViewWithTag("add") != null) v.findViewWithTag("add").performClick();
		press((AlertDialog) p.getDialog(), AlertDialog.BUTTON_POSITIVE);
	}
}
