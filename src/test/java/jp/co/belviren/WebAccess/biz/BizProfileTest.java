/*
 * Runs each Biz profile workflow from a fresh launch against BizHost's NAS and web root. The
 * workflows are manager login, building and exporting a new profile, taking a newer profile from
 * the web server at start, blacklist shutdown, applying a profile from storage, a URL or an
 * incoming intent, deleting profiles, and showing the device id as a QR code. Dialogs are read
 * through BizHost's helpers, and most jobs end by checking that the app finishes or restarts with
 * the profile's NAS list.
 */
package jp.co.belviren.WebAccess.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;
import stubs.ChartStub;

/** Biz profile jobs, each from the app's start. */
public class BizProfileTest extends BizHost {

	@Test
	public void adminLoginRefusesWrongManagerPasswordThenOpensTheProfile() {
		// The stored profile accepts "manager" as manager password; "boss" is tried first and
		// refused.
		store(pref());
		WebAccess wa = App.launch();
		App.menu(wa).performIdentifierAction(R.id.menu_manager, 0);
		EditText pass = (EditText) wa.findViewById(R.id.loginManager_pass_input);
		assertTrue(pass.isShown());
		pass.setText("boss");
		wa.findViewById(R.id.loginManager_button).performClick();
		App.waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals(text(R.string.login_msg_fail), message());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		pass.setText("manager");
		wa.findViewById(R.id.loginManager_button).performClick();
		App.waitFor(() -> dialog().isShowing() && message().equals(text(R.string.login_msg_success)));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent edit = shadowOf(wa).getNextStartedActivity();
		assertEquals(BizPreferenceActivity.class.getName(), edit.getComponent().getClassName());
		// On success the editor is started on the stored profile file.
		assertEquals(dir() + "biz_preference0.xml", edit.getStringExtra("FILE_NAME"));
	}

	@Test
	public void newProfileIsSavedExportedAndMailedThenTheAppOffersShutdown() throws Exception {
		WebAccess wa = App.launch();
		App.menu(wa).performIdentifierAction(R.id.menu_manager, 0);
		Intent edit = shadowOf(wa).getNextStartedActivity();
		// With no stored profile the editor starts without FILE_NAME, on a new profile.
		assertNull(edit.getStringExtra("FILE_NAME"));
		BizPreferenceActivity b = Robolectric.buildActivity(BizPreferenceActivity.class, edit).setup().get();
		fill(b, "manager_password", null, "boss");
		fill(b, "biz_apply_password", null, "open");
		fill(b, "webserver_url", "edit_text", url("office").substring(7));
		tap(b, "biznas_list");
		AlertDialog nasDialog = (AlertDialog) ((DialogPreference) b.findPreference("biznas_list")).getDialog();
		// The NAS list's add button starts BizNasPreferenceActivity; Robolectric only records that
		// start, so its result is handed back by hand with receiveResult.
		nasDialog.getWindow().getDecorView().findViewWithTag("add").performClick();
		Intent add = shadowOf(b).getNextStartedActivity();
		BizNasPreferenceActivity n = Robolectric.buildActivity(BizNasPreferenceActivity.class, add).setup().get();
		fill(n, "Name", null, "Office NAS");
		tap(n, "external_dns_check");
		fill(n, "external_dns_name", null, "127.0.0.1:" + nas.getPort());
		button(n, "nas_ok");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(b).receiveResult(add, Activity.RESULT_OK, shadowOf(n).getResultIntent());
		press(nasDialog, AlertDialog.BUTTON_POSITIVE);
		tap(b, "download_flg");
		tap(b, "whitelist_flg");
		fill(b, "whitelist_url", "edit_text", url("staff").substring(7));
		fill(b, "whitelist_list", "text", "A_PHONE1");

		// biz_ok shows a message naming the whitelist CSV URL, then a second confirmation. The
		// profile is then written to external storage and a chooser for sending it is started.
		button(b, "biz_ok");
		assertTrue(message().contains(url("staff.csv")));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		File out = new File(Environment.getExternalStorageDirectory(), "office.bizprofile");
		Intent mail = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(out), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The exported profile is encrypted, so the plain marker WebAxsBizInfo must not appear in
		// its bytes.
		assertFalse(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("WebAxsBizInfo"));
		// The whitelist is written beside it as plain CSV holding the typed id.
		assertEquals("A_PHONE1", new String(Files.readAllBytes(new File(out.getParent(), "staff.csv").toPath())).trim());
		assertTrue(b.isFinishing());

		// Pausing and resuming WebAccess after the editor has finished makes it notice the changed
		// profile and offer to shut down.
		new Instrumentation().callActivityOnPause(wa);
		new Instrumentation().callActivityOnResume(wa);
		App.idle(0);
		assertEquals(text(R.string.setting_biz_changed_confirm), message());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(wa.isFinishing());
	}

	@Test
	public void startTakesTheNewerProfileFromItsWebServerWithItsNasAndFlags() throws Exception {
		BizPreferenceAccessor.BizPreference p = pref();
		p.mWebServerURL = url("office.bizprofile");
		p.mNasList.get(0).setName("New NAS");
		p.mUploadFlg = false;
		p.mExtensionFlg = true;
		p.mExtensionList.add("png");
		serve(p);
		// The stored copy gets a fixed past make time and the name Old NAS, so seeing New NAS
		// shows the served profile was taken.
		p.mMakeDatetime = "Tue Jan 15 10:30:00 UTC 2013";
		p.mNasList.get(0).setName("Old NAS");
		p.mExtensionFlg = false;
		store(p);
		WebAccess wa = App.launch();
		assertEquals("[New NAS]", nasList(wa));
		ListView list = (ListView) wa.findViewById(R.id.NasListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		GridView icons = (GridView) wa.findViewById(R.id.ThumbGridView);
		App.waitFor(() -> icons.isShown());
		// The extension filter for png hides notes.txt here, while the folders and red.png stay
		// visible.
		assertEquals("[Music, Photos]", App.texts(icons).toString());
		icons.performItemClick(icons.getAdapter().getView(1, null, icons), 1, 1);
		App.waitFor(() -> App.texts(icons).toString().equals("[red.png]"));
		android.view.Menu menu = App.menu(wa);
		// With mUploadFlg false the upload menu is hidden while folder creation stays.
		assertFalse(menu.findItem(R.id.menu_uploadmenu).isVisible());
		assertTrue(menu.findItem(R.id.menu_mkdir).isVisible());
	}

	@Test
	public void startShutsTheAppForADeviceOnTheDownloadedBlacklist() {
		BizPreferenceAccessor.BizPreference p = pref();
		p.mBlacklistFlg = true;
		p.mBlacklistURL = url("banned.csv");
		p.mBlacklistName = "banned.csv";
		store(p);
		// The device's own id is on the served blacklist, so start shows the shutdown dialog and
		// loads no NAS.
		list("banned.csv", "A_OTHER", deviceId());
		WebAccess wa = App.launch();
		assertEquals(text(R.string.shutdown), shadowOf(dialog()).getTitle().toString());
		assertEquals(text(R.string.biz_terminal_injustice), message());
		assertEquals("[]", nasList(wa));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(wa.isFinishing());
	}

	@Test
	public void applyFromStorageRefusesAWrongPasswordThenTakesTheProfile() {
		WebAccess wa = App.launch();
		// export leaves the encrypted profile on external storage, where the apply menu finds it.
		export(pref());
		App.menu(wa).performIdentifierAction(R.id.menu_biz_apply, 0);
		// "apply" is the apply password the pref profile carries; "wrong" leads to the error
		// dialog.
		answer("wrong", AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.biz_apply_error), shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		App.menu(wa).performIdentifierAction(R.id.menu_biz_apply, 0);
		answer("apply", AlertDialog.BUTTON_POSITIVE);
		assertRestartsWithOfficeNas(wa);
	}

	@Test
	public void applyFromAWebServerUrl() {
		serve(pref());
		WebAccess wa = App.launch();
		App.menu(wa).performIdentifierAction(R.id.menu_biz_apply, 0);
		// With the field empty OK is disabled; with url("office") typed the negative button is
		// disabled, while a full .bizprofile URL is accepted by it next.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(dialog()).getView()).setText(url("office"));
		assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		answer(url("gone.bizprofile"), AlertDialog.BUTTON_NEGATIVE);
		answer("apply", AlertDialog.BUTTON_POSITIVE);
		// gone.bizprofile is not in the web root, so the download fails with the web server
		// profile error.
		App.waitFor(() -> text(R.string.biz_webserver_profile_faild).equals(message()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		App.menu(wa).performIdentifierAction(R.id.menu_biz_apply, 0);
		answer(url("office.bizprofile"), AlertDialog.BUTTON_NEGATIVE);
		((EditText) shadowOf(dialog()).getView()).setText("apply");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs just the click's posted task instead of idling, so the state right after OK can be
		// seen before the background download returns.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// OK has returned with a spinner up: the profile downloads off the main thread.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertRestartsWithOfficeNas(wa);
	}

	@Test
	public void applyAProfileSentOrOpenedWithTheApp() {
		for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_VIEW}) {
			File sent = export(pref());
			// ACTION_VIEW also carries the file as data, ACTION_SEND only as EXTRA_STREAM; ==
			// holds here because action is one of the two constants themselves.
			Intent i = new Intent(action, action == Intent.ACTION_VIEW ? Uri.fromFile(sent) : null);
			WebAccess wa = App.launch(i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent)));
			answer("apply", AlertDialog.BUTTON_POSITIVE);
			assertTrue(message().contains(sent.getPath()));
			assertRestartsWithOfficeNas(wa);
		}
	}

	static void assertRestartsWithOfficeNas(WebAccess wa) {
		// Pressing OK finishes the app and starts it again; building that intent shows the applied
		// profile's NAS and the saved apply password.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(wa.isFinishing());
		Intent again = shadowOf(wa).getNextStartedActivity();
		WebAccess restarted = Robolectric.buildActivity(WebAccess.class, again).setup().get();
		assertEquals("[Office NAS]", nasList(restarted));
		assertEquals("apply", ApplyPasswordAccessor.loadPrefFilePass(wa, new File(ApplyPasswordAccessor.getPrefFilePathPass(wa))).mApplyPassword);
	}

	@Test
	public void deleteRemovesTheProfilesAndShutsTheApp() {
		store(pref());
		WebAccess wa = App.launch();
		App.menu(wa).performIdentifierAction(R.id.menu_biz_delete, 0);
		// After confirming, both the profile file and the apply password file are gone, and OK on
		// the finish message closes the app.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.biz_delete_finish_msg), message());
		assertFalse(new File(dir(), "biz_preference0.xml").exists());
		assertFalse(new File(ApplyPasswordAccessor.getPrefFilePathPass(wa)).exists());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(wa.isFinishing());
	}

	@Test
	public void deviceIdIsShownWithItsQrCodeAndMailed() throws Exception {
		ChartStub chart = new ChartStub();
		chart.start(80);
		try {
			WebAccess wa = App.launch();
			String id = BizID.getInstance().loadID(wa);
			App.menu(wa).performIdentifierAction(R.id.menu_BizID, 0);
			AlertDialog d = dialog();
			assertEquals(id, ((TextView) shadowOf(d).getView().findViewWithTag("text")).getText().toString());
			// The QR image in the dialog is decoded back and must equal the id shown as text.
			assertEquals(id, read(((BitmapDrawable) ((ImageView) shadowOf(d).getView().findViewWithTag("image")).getDrawable()).getBitmap()));
			press(d, AlertDialog.BUTTON_POSITIVE);
			Intent mail = shadowOf(wa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(id, mail.getStringExtra(Intent.EXTRA_TEXT));
			// A text with &, #, spaces and a non-ASCII letter must survive the QR round trip
			// unchanged.
			assertEquals("Dept A&B #2 é", read(BizUtil.getQRcord(wa, 100, "Dept A&B #2 é")));
		} finally {
			chart.stop();
		}
	}

	/**
	 * Decodes a bitmap's ARGB pixels with ZXing's QRCodeReader after binarizing them; it throws if
	 * no QR code is found.
	 */
	static String read(Bitmap qr) throws Exception {
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		RGBLuminanceSource image = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image))).getText();
	}
}
