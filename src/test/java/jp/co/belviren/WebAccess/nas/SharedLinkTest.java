/*
 * Follows links made by the NAS's share function through the share list on the main screen. They
 * are opened from a VIEW intent, added through the menu dialog, and opened in the web viewer,
 * image viewer, music service, folder grid or another app; they are also deleted. share logs in to
 * the NasStub and asks it for a link, add types one into the dialog, and row and open find entries
 * by the end of their visible text. Registered links are saved in the preference folder. The test
 * reads those files to prove a deletion was saved and that a restarted activity shows the same
 * list.
 */
package jp.co.belviren.WebAccess.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import jp.co.belviren.WebAccess.App;
import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.FileView.ViewerTest;
import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

@RunWith(RobolectricTestRunner.class)
public class SharedLinkTest {
	/**
	 * Both tests start it first, and the after hook stops it.
	 */
	private NasStub nas;

	@After
	public void stop() {
		nas.stop();
	}

	/** A link made by the NAS's share function, as its user would mail it. */
	private String share(String path) throws Exception {
		// The two POSTs share one cookie: the Set-Cookie of the login answer goes with the share
		// call. On the first pass cookie is null, so String.valueOf sends the text "null".
		String cookie = null, out = null;
		// Spaces in the path become %20 in the request URL. The body of the second answer, the
		// share call, is returned as the link.
		for (String[] r : new String[][] {{"/rpc/login", "user=admin&password=secret"}, {"/rpc/share" + path.replace(" ", "%20"), "ttl=0"}}) {
			HttpURLConnection c = (HttpURLConnection) new java.net.URL(nas.getBaseUrl() + r[0]).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Cookie", String.valueOf(cookie));
			c.getOutputStream().write(r[1].getBytes("UTF-8"));
			out = new String(c.getInputStream().readAllBytes(), "UTF-8");
			cookie = c.getHeaderField("Set-Cookie");
		}
		return out;
	}

	/** Types the link into the menu_shared_nas dialog and presses OK; returns the dialog shown next. */
	private static AlertDialog add(WebAccess wa, String link) {
		App.menu(wa).performIdentifierAction(R.id.menu_shared_nas, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(1)).setText(link);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(100);
		// After idling, the latest dialog is the result of checking the link, not the input dialog
		// itself.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int row(ListView l, String name) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Rows match by the end of their text, so a row showing a longer path still matches;
			// -1 when no row does.
			if (((TextView) l.getAdapter().getView(i, null, l).findViewWithTag("text")).getText().toString().endsWith(name)) return i;
		}
		return -1;
	}

	private static void open(ListView l, String name) {
		int i = row(l, name);
		// The row view built by the adapter is passed along, as a real tap would give.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	@Test
	public void linksAreRegisteredOpenedAndDeleted() throws Exception {
		nas = App.startNas();
		Files.write(new File(App.folder(nas), "Music/a b.mp3").toPath(), "tune".getBytes("UTF-8"));
		Files.write(new File(App.folder(nas), "doc.pdf").toPath(), "pdf".getBytes("UTF-8"));
		List<String> sources = new ArrayList<>();
		// Each data source given to the media player is recorded so its bytes can be fetched
		// later. Every file reports a 100000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ReflectionHelpers.getField(ds, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(100000, 0);
		});
		App.profile(nas, true);
		String notes = share("/notes.txt");
		// A VIEW intent for a link registers it at once: the share list shows one row and the link
		// is written into nasshare_preference0.xml.
		WebAccess wa = App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(notes)));
		ListView shares = (ListView) wa.findViewById(R.id.NasShareListView);
		assertTrue(shares.isShown());
		assertEquals(1, shares.getAdapter().getCount());
		File prefs = new File(PreferencesAccessor.getPrefDir(wa));
		assertTrue(new String(Files.readAllBytes(new File(prefs, "nasshare_preference0.xml").toPath()), "UTF-8").contains(notes));
		open(shares, "notes.txt");
		WebView web = (WebView) wa.findViewById(R.id.WebViewer);
		App.waitFor(() -> notes.equals(shadowOf(web).getLastLoadedUrl()));
		assertTrue(web.isShown());
		assertEquals("notes.txt", ViewerTest.head(wa));
		ViewerTest.back(wa);
		assertTrue(shares.isShown());

		// A plain /web/ URL to the same file is not a share link. The dialog shows its warning
		// line, and after cancel the list still has one row.
		AlertDialog again = add(wa, nas.getBaseUrl() + "/web/notes.txt");
		assertTrue(((ViewGroup) shadowOf(again).getView()).getChildAt(0).isShown()); // "not a shared link"
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, shares.getAdapter().getCount());
		for (String path : new String[] {"/Photos", "/Photos/red.png", "/Music/a b.mp3", "/doc.pdf"}) {
			// A folder, an image, a music file whose name has a space, and a PDF each give the
			// completion message.
			AlertDialog done = add(wa, share(path));
			assertEquals(wa.getString(R.string.complete_shared_nas_message), shadowOf(done).getMessage().toString());
			done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// A link in share form to a file the NAS lacks is still accepted. That makes six rows:
		// notes, the four links above and this one.
		add(wa, nas.getBaseUrl() + "/axs/a:0000/gone.txt").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(6, shares.getAdapter().getCount());

		open(shares, "red.png");
		App.waitFor(() -> wa.findViewById(R.id.ViewSwitcher).isShown());
		assertEquals("red.png", ViewerTest.head(wa));
		// The image is downloaded before it is shown, and the copy in the Open folder on external
		// storage must match the NAS file's length.
		assertEquals(new File(App.folder(nas), "Photos/red.png").length(),
				new File(android.os.Environment.getExternalStorageDirectory(), "Buffalo/WebAccess/Open/red.png").length());
		ViewerTest.back(wa);
		open(shares, "a b.mp3");
		App.waitFor(() -> App.service.isPlaying());
		// Fetching the first recorded data source gives back "tune", so playback reads the shared
		// file itself.
		assertEquals("tune", ViewerTest.get(sources.get(0)));
		App.service.pauseMusicPlay();
		while (shadowOf(wa).getNextStartedActivityForResult() != null);
		open(shares, "doc.pdf");
		Intent other = ViewerTest.started(wa);
		assertEquals("application/pdf", other.getType());
		// The PDF goes to another app as a file URI of a local copy with the same bytes.
		assertEquals("pdf", new String(Files.readAllBytes(new File(other.getData().getPath()).toPath()), "UTF-8"));

		open(shares, "Photos");
		GridView icons = (GridView) wa.findViewById(R.id.ThumbGridView);
		App.waitFor(() -> icons.isShown());
		// A shared folder opens as a thumbnail grid listing its one image.
		assertEquals("[red.png]", App.texts(icons).toString());
		assertEquals("Photos", ViewerTest.head(wa));
		ViewerTest.back(wa);
		assertTrue(shares.isShown());

		open(shares, "gone.txt");
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Opening the link to the missing file offers to delete it. Cancel keeps the row; the
		// neutral button of the long-press menu removes it.
		assertEquals(wa.getString(R.string.confirm_delete_shared_nas_message), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		int i = row(shares, "gone.txt");
		shares.getOnItemLongClickListener().onItemLongClick(shares, shares.getChildAt(i), i, i);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		App.idle(100);
		assertEquals(-1, row(shares, "gone.txt"));
		assertEquals(5, shares.getAdapter().getCount());
		// No preference file may still mention gone.txt, so the deletion was saved, not only
		// shown.
		for (File f : prefs.listFiles()) {
			assertFalse(f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("gone.txt"));
		}
		// A restart (as after a background change) starts WebAccess again with the same intent.
		WebAccess restarted = org.robolectric.Robolectric.buildActivity(WebAccess.class, wa.getIntent()).setup().get();
		App.idle(0);
		// The restarted activity rebuilds its list from the saved files: five rows, not six.
		assertEquals(5, ((ListView) restarted.findViewById(R.id.NasShareListView)).getAdapter().getCount());
	}

	@Test
	public void sharedFilesForOtherAppsOpenThereOrTellThatNoAppPlaysThem() throws Exception {
		nas = App.startNas();
		Files.write(new File(App.folder(nas), "scan.tif").toPath(), "tif".getBytes("UTF-8"));
		Files.write(new File(App.folder(nas), "clip.mp4").toPath(), "mp4".getBytes("UTF-8"));
		App.profile(nas, true);
		WebAccess wa = App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(share("/scan.tif"))));
		ListView shares = (ListView) wa.findViewById(R.id.NasShareListView);
		while (shadowOf(wa).getNextStartedActivityForResult() != null);
		open(shares, "scan.tif");
		Intent tif = ViewerTest.started(wa);
		// A TIFF is handed to another app as image/tiff with a local copy of its bytes.
		assertEquals("image/tiff", tif.getType());
		assertEquals("tif", new String(Files.readAllBytes(new File(tif.getData().getPath()).toPath()), "UTF-8"));
		add(wa, share("/clip.mp4")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// checkActivities(true) makes starting an intent with no matching activity fail. The MP4
		// then finds no player, and the app answers with the cannot_find_player toast.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true); // no player on the phone
		open(shares, "clip.mp4");
		App.waitFor(() -> wa.getString(R.string.cannot_find_player).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}
}
