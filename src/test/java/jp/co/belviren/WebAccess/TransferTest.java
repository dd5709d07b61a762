/*
 * Exercises WebAccessService transfers end to end. Each test starts a NasStub, puts a Relay
 * between the app and it, and launches the app opened at the NAS root. Transfers are queued
 * through App.service, and the test reads the ticker of notification 100, the transfer list screen
 * and what the relay recorded from the app. Relay.allow limits how many bytes of download answers
 * pass, so a test can hold a transfer partway, cancel it, cut it or queue others behind it. stop
 * then cancels everything, releases the relay and stops the NAS, so no thread is left blocked for
 * the next test.
 */
package jp.co.belviren.WebAccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferTest {
	/**
	 * Set by openNas; stop uses a non-null nas to know the relay and service need tearing down, so
	 * a test that never opened the NAS skips that.
	 */
	private NasStub nas;
	private Relay relay;
	private File nasRoot;

	@After
	public void stop() throws Exception {
		if (nas != null) {
			// Transfers are cancelled first; relay.close then clears gated and lifts the budget,
			// so no relay thread stays blocked in wait while the NAS stops.
			App.service.cancelAll();
			relay.close();
			nas.stop();
		}
	}

	/** Starts the stand-in behind a relay, stores the profile for it, launches and opens "Office NAS". */
	private WebAccess openNas() throws Exception {
		nas = App.startNas();
		nasRoot = App.folder(nas);
		relay = new Relay(nas.getPort());
		return relay.open(nas);
	}

	/**
	 * The service posts its transfer notification under id 100; null while none is shown, as after
	 * all transfers have ended and been cleared.
	 */
	static Notification loadNotification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(100);
	}

	static String ticker() {
		Notification n = loadNotification();
		// Empty when there is no notification or no ticker, so waitFor predicates can compare with
		// equals without null checks.
		return n == null || n.tickerText == null ? "" : n.tickerText.toString();
	}

	static File local(String name) {
		// Tests download into the Download subfolder of this app folder on external storage.
		return new File(Environment.getExternalStorageDirectory() + "/Buffalo/WebAccess/" + name);
	}

	/**
	 * Writes a solid blue w by h bitmap, PNG for names ending in .png and JPEG at quality 90
	 * otherwise, and returns the same file so it can be passed straight on.
	 */
	static File png(File f, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	static String size(Bitmap b) {
		// Formats as WIDTHxHEIGHT, e.g. 800x400, the form every size assertion uses.
		return b.getWidth() + "x" + b.getHeight();
	}

	/** Presses the dialog's positive button; its listener runs from the main looper. */
	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle(0);
	}

	@Test
	public void queueDownloadsAndUploadsResizedImagesWithNotifications() throws Exception {
		WebAccess wa = openNas();
		File got = local("Download/notes.txt");
		// The expected size 5 matches the "hello" content of notes.txt checked just below.
		App.service.download(nas.getBaseUrl(), "/notes.txt", got.getPath(), 5);
		App.waitFor(() -> ticker().equals("Download finished"));
		assertEquals("hello", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
		assertEquals("The download has finished.", loadNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// As uploadFiles does in the root folder: "<current path>/<name>".
		File wide = png(local("Download/wide.png"), 2000, 1000);
		// With the delete flag false the local file stays at 2000x1000 while the NAS copy is
		// scaled to fit 800x600: a ratio of 2 limited by the width gives 800x400.
		App.service.uploadFile(nas.getBaseUrl(), "//wide.png", wide.getPath(), wide.length(), false);
		App.waitFor(() -> ticker().equals("Upload finished"));
		assertEquals("800x400", size(BitmapFactory.decodeFile(nasRoot + "/wide.png")));
		assertEquals("2000x1000", size(BitmapFactory.decodeFile(wide.getPath())));
		String sent = relay.sent.toString();
		// The multipart body uses a fixed temporary file name, and the rename via /rpc/mv is
		// recorded after the upload POST.
		assertTrue(sent.contains("filename=\"WebAxsUploadTemp_f9EgR-be2A1_-4bfEBe5Pz\""));
		assertTrue(sent.indexOf("POST /rpc/mv") > sent.indexOf("POST /rpc/upload/"));
		// After the upload the grid has been refreshed to include wide.png beside the existing
		// entries.
		assertEquals("[Music, Photos, notes.txt, wide.png]", App.texts(wa.findViewById(R.id.ThumbGridView)).toString());
	}

	@Test
	public void transferListCancelsOpensAndRetriesResumingWithRange() throws Exception {
		openNas();
		// 300 KB of seeded random data, so the byte-for-byte check after the resume is
		// deterministic.
		byte[] data = new byte[300 * 1024];
		new java.util.Random(8).nextBytes(data);
		Files.write(new File(nasRoot, "big.bin").toPath(), data);
		File big = local("Download/big.bin");
		File notes = local("Download/notes.txt");
		// A 64 KB budget stalls big.bin partway, keeping it running while notes.txt waits behind
		// it.
		relay.allow(64 * 1024);
		App.service.download(nas.getBaseUrl(), "/big.bin", big.getPath(), data.length);
		App.service.download(nas.getBaseUrl(), "/notes.txt", notes.getPath(), 5);
		App.waitFor(() -> big.length() > 0);
		Notification n = loadNotification();
		assertEquals("Download started", n.tickerText.toString());
		// number counts the queued transfers: one running and one waiting.
		assertEquals(2, n.number);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Sending the content intent only records the started activity under Robolectric, so the
		// transfer screen is built from that intent by hand.
		n.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<WebAccessServiceManage> screen = Robolectric.buildActivity(WebAccessServiceManage.class, opened).setup();
		WebAccessServiceManage m = screen.get();
		App.idle(0);
		ListView list = (ListView) m.findViewById(R.id.service_request_list_view);
		// Rows show the newest request first, each with its status and size; 300*1024 bytes shows
		// as 300KB.
		assertEquals("[Transfers, notes.txt, Download waiting (5B), big.bin, Download running (300KB)]", App.texts(list.getRootView()).toString());
		// Index 1 is the running big.bin row; tapping it asks to cancel it.
		App.tap(list, 1);
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel this download?\n/big.bin", shadowOf(cancel).getMessage().toString());
		ok(cancel);
		// The budget is lifted so notes.txt can run once big.bin is cancelled.
		relay.allow(Long.MAX_VALUE);
		App.waitFor(() -> ticker().equals("Download finished"));
		App.idle(0);
		assertEquals("[Transfers, notes.txt, Download done (5B), big.bin, Download Cancel (300KB)]", App.texts(list.getRootView()).toString());
		// The cancelled download keeps its partial file, strictly between empty and complete.
		long part = big.length();
		assertTrue(part > 0 && part < data.length);

		// Tapping the finished notes.txt row opens the local file with ACTION_VIEW and type
		// text/plain.
		App.tap(list, 0);
		Intent view = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " file://" + notes + " text/plain", view.getAction() + " " + view.getData() + " " + view.getType());

		// Tapping the cancelled row and confirming retries it; it then moves to the top as the
		// newest request.
		App.tap(list, 1);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		App.waitFor(() -> ticker().equals("Download finished"));
		App.idle(0);
		assertEquals("[Transfers, big.bin, Download done (300KB), notes.txt, Download done (5B)]", App.texts(list.getRootView()).toString());
		// The retry resumes from the bytes already on disk, asking for Range: bytes=part- and
		// appending the rest, so the whole file matches the source.
		assertTrue(relay.sent.toString().contains("Range: bytes=" + part + "-"));
		assertArrayEquals(data, Files.readAllBytes(big.toPath()));
		// Closed, the screen is no longer the service's list to refresh.
		screen.destroy();
		assertNull(ReflectionHelpers.getField(App.service, "mServiceManager"));
	}

	@Test
	public void resumeCutOffKeepsEveryByteSoTheNextResumeEndsWithTheWholeFile() throws Exception {
		openNas();
		byte[] data = new byte[300 * 1024];
		new java.util.Random(9).nextBytes(data);
		Files.write(new File(nasRoot, "big.bin").toPath(), data);
		File big = local("Download/big.bin");
		// The first 100 KB are already on disk, so this download resumes from offset 102400.
		Files.write(big.toPath(), Arrays.copyOf(data, 100 * 1024));
		// With cut set, the relay drops the answer once the 64 KB budget is spent, so the transfer
		// fails.
		relay.cut = true;
		relay.allow(64 * 1024);
		App.service.download(nas.getBaseUrl(), "/big.bin", big.getPath(), data.length);
		App.waitFor(() -> ticker().equals("The transfer failed."));
		relay.cut = false;
		relay.allow(Long.MAX_VALUE);
		App.service.download(nas.getBaseUrl(), "/big.bin", big.getPath(), data.length);
		App.waitFor(() -> ticker().equals("Download finished"));
		// The second resume starts from wherever the cut left the file; equality with data shows
		// no received byte was lost or doubled across both attempts.
		assertArrayEquals(data, Files.readAllBytes(big.toPath()));
	}

	@Test
	public void backOnNasListAsksWhileTransferRunsElseEndsTransfersAndExits() throws Exception {
		WebAccess wa = openNas();
		// A zero budget holds notes.txt so the transfer stays running.
		relay.allow(0);
		File part = local("Download/notes.txt");
		App.service.download(nas.getBaseUrl(), "/notes.txt", part.getPath(), 5);
		// The first back from the opened NAS returns to the NAS list without asking.
		back(wa, true);
		assertTrue(wa.findViewById(R.id.NasListView).isShown());
		// A quick press: its key-up comes here too, before the dialog takes the focus.
		back(wa, true);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Transfers are still running. Stop them and exit?", shadowOf(ask).getMessage().toString());
		assertFalse(wa.isFinishing());
		// Confirming finishes the activity; the transfers are then cancelled, the notification
		// removed and the partial file deleted.
		ok(ask);
		assertTrue(wa.isFinishing());
		relay.allow(Long.MAX_VALUE);
		App.waitFor(() -> App.service.getOnGoingList().isEmpty());
		assertNull(loadNotification());
		assertFalse(part.exists());

		// With nothing running, back on a fresh launch exits at once; the latest dialog is still
		// the earlier one, so no new prompt appeared.
		WebAccess again = App.launch();
		back(again, true);
		assertTrue(again.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == ask);
	}

	private static void back(android.app.Activity a, boolean up) {
		// Sends BACK down and, when up is true, up too, then idles the main looper so the handlers
		// have run before the caller checks.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		if (up) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		App.idle(0);
	}

	@Test
	public void queueRunsFirstInFirstOutAndKeepsAtMostAThousandWaiting() throws Exception {
		WebAccess wa = openNas();
		relay.allow(0);
		// Three downloads of the same file under different local names; with no budget the first
		// stays running and the others wait.
		for (String n : new String[] {"a", "b", "c"}) {
			App.service.download(nas.getBaseUrl(), "/notes.txt", local("Download/" + n + ".txt").getPath(), 5);
		}
		// Browsing goes on while a transfer is held.
		android.widget.GridView icons = (android.widget.GridView) wa.findViewById(R.id.ThumbGridView);
		// Opens the folder at grid index 1 and waits for its listing while the download is still
		// held.
		App.tap(icons, 1);
		App.waitFor(() -> App.texts(icons).toString().equals("[red.png]"));
		relay.allow(Long.MAX_VALUE);
		App.waitFor(() -> ticker().equals("Download finished"));
		// getList reports requests newest first, so c.txt, queued last, leads.
		assertEquals("[c.txt, b.txt, a.txt]", names(App.service.getList()));

		relay.allow(0);
		// 1002 requests, w0 to w1001, with none able to finish: the ongoing list keeps 1001 of
		// them, the running w0 plus a thousand waiting, and w1001 is not kept.
		for (int i = 0; i <= 1001; i++) {
			App.service.download(nas.getBaseUrl(), "/notes.txt", local("Download/w" + i + ".txt").getPath(), 5);
		}
		List<WebAccessService.Request> going = App.service.getOnGoingList();
		assertEquals(1001, going.size());
		assertEquals("[w0.txt, w1.txt]", names(going.subList(0, 2)));
		assertEquals("[w1000.txt]", names(going.subList(1000, 1001)));
	}

	private static String names(List<WebAccessService.Request> list) {
		List<String> out = new ArrayList<String>();
		// Collects each request's mOriginalName in list order for a string comparison.
		for (WebAccessService.Request r : list) out.add(r.mOriginalName);
		return out.toString();
	}

	@Test
	public void uploadWhoseMoveFailsIsRemovedFromTheNas() throws Exception {
		openNas();
		// The stand-in refuses names with a backslash, so the move to the final name fails.
		File odd = local("Download/a\\b.txt");
		Files.write(odd.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// Asked to delete its source after sending, it keeps it: the file is not on the NAS.
		App.service.uploadFile(nas.getBaseUrl(), "//a\\b.txt", odd.getPath(), 1, true);
		// A notification without the ongoing flag means the transfer has ended either way, so its
		// ticker can be read.
		App.waitFor(() -> loadNotification() != null && (loadNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
		assertEquals("The transfer failed.", ticker());
		// After the failed move the temporary upload is removed with /rpc/rm, so the NAS root
		// holds only its original entries.
		assertTrue(relay.sent.toString().contains("POST /rpc/rm//WebAxsUploadTemp_f9EgR-be2A1_-4bfEBe5Pz"));
		assertEquals("[Music, Photos, notes.txt]", new TreeSet<String>(Arrays.asList(nasRoot.list())).toString());
		assertTrue(odd.exists());
	}

	@Test
	public void resizeFitsTheLimitTurnedForPortraitsAndNeverEnlarges() throws Exception {
		File dir = Files.createTempDirectory("img").toFile();
		// The limit is turned for portrait sources: 1000x2000 fits into 600x800, scale 0.4, giving
		// 400x800.
		assertEquals("800x400", dims(png(new File(dir, "w.png"), 2000, 1000), 800, 600));
		assertEquals("400x800", dims(png(new File(dir, "p.jpg"), 1000, 2000), 800, 600));
		assertEquals("640x480", dims(png(new File(dir, "e.jpg"), 1600, 1200), 640, 480));
		// A 64x48 image already within 800x600 is kept as is; limits of 0 and 0 also leave the
		// size unchanged.
		assertEquals("64x48", dims(png(new File(dir, "s.png"), 64, 48), 800, 600));
		assertEquals("2000x1000", dims(new File(dir, "w.png"), 0, 0));
	}

	private static String dims(File f, int w, int h) {
		// resizeImageFile returns a Bitmap, measured here without writing it anywhere.
		return size(jp.co.belviren.WebAccess.util.ImageUtil.resizeImageFile(f.getPath(), w, h));
	}

	/**
	 * A TCP relay between the app and the stand-in. It keeps what the app sends, and passes the
	 * stand-in's answers to downloads only within a byte budget the test sets (no limit at first).
	 */
	public static final class Relay {
		/**
		 * Everything the app sends, decoded as ISO-8859-1 so each byte maps to one char; a
		 * StringBuffer because several pump threads append at once.
		 */
		public final StringBuffer sent = new StringBuffer();
		/**
		 * Port 0 takes a free loopback port, which open writes into the profile.
		 */
		private final ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		/**
		 * Bytes of download answers still allowed through; guarded by this object's monitor, with
		 * waiters woken by allow.
		 */
		private long budget = Long.MAX_VALUE;
		/** Requests that start with this wait for the test's turn (see turn), one by one. */
		public volatile String gated;
		/** When set, a download answer is cut off, its connection closed, once the budget is spent. */
		volatile boolean cut;
		/**
		 * Counters for gated requests: arrived numbers each one as it comes, and passed is the
		 * highest number turn has released.
		 */
		private int arrived, passed;

		public Relay(int target) throws java.io.IOException {
			// The accept loop runs on a daemon thread. Each app connection gets its own NAS
			// connection and two pump threads, one per direction, sharing a flag that says whether
			// the current request is a download.
			run(() -> {
				while (true) {
					Socket app = server.accept(), nas = new Socket("127.0.0.1", target);
					boolean[] download = {false};
					run(() -> pump(app.getInputStream(), nas.getOutputStream(), download, false));
					run(() -> {
						try {
							pump(nas.getInputStream(), app.getOutputStream(), download, true);
						} finally {
							// Closing the app socket when the answer stream ends lets the app see
							// the end of the response, even while the request direction is still
							// open.
							app.close();
						}
					});
				}
			});
		}

		/** Points the profile's NAS at the relay, launches the app and opens "Office NAS" at its root. */
		public WebAccess open(NasStub nas) {
			jp.co.belviren.WebAccess.biz.BizPreferenceAccessor.BizPreference p = App.profile(nas, true);
			// The first NAS is pointed at the relay's port instead of the NAS's own, so all
			// traffic passes through the relay.
			p.mNasList.get(0).setDnsName("127.0.0.1:" + server.getLocalPort());
			App.storeProfile(p);
			WebAccess wa = App.launch();
			App.tap((ListView) wa.findViewById(R.id.NasListView), 0);
			View icons = wa.findViewById(R.id.ThumbGridView);
			App.waitFor(() -> icons.isShown());
			return wa;
		}

		synchronized void allow(long bytes) {
			// Replaces the budget rather than adding to it and wakes threads waiting in take;
			// allow(0) holds downloads until a later call.
			budget = bytes;
			notifyAll();
		}

		/**
		 * Runs the main looper, then lets through the gated requests that had come before it ran,
		 * so what the app posted to the main thread before sending them has been done.
		 */
		public void turn() {
			int a;
			synchronized (this) {
				// The count is taken before idling, so requests that arrive during the idle stay
				// gated until the next turn.
				a = arrived;
			}
			App.idle(0);
			synchronized (this) {
				// max keeps passed from ever going down if turns overlap.
				passed = Math.max(passed, a);
				notifyAll();
			}
		}

		private synchronized void hold() throws InterruptedException {
			// Each gated request takes the next arrival number and waits until turn has passed it;
			// clearing gated releases them all.
			for (int me = ++arrived; passed < me && gated != null; ) wait();
		}

		private synchronized int take(int n) throws Exception {
			while (budget <= 0 && !cut) wait();
			if (budget <= 0) throw new java.io.EOFException("cut");
			int k = (int) Math.min(n, budget);
			budget -= k;
			return k;
		}

		private void pump(InputStream in, OutputStream out, boolean[] download, boolean answer) throws Exception {
			byte[] b = new byte[4096];
			// On the request side each chunk is recorded, may be held if gated, and a new request
			// line sets download for GET /rpc/download. On the answer side a download's bytes pass
			// only as take allows, possibly in several pieces.
			for (int n; (n = in.read(b)) > 0; ) {
				String s = new String(b, 0, n, StandardCharsets.ISO_8859_1);
				if (!answer) sent.append(s);
				if (!answer && gated != null && s.startsWith(gated)) hold();
				// Only chunks starting with a method and a path count as a new request, so body
				// chunks of an upload leave the flag as it is.
				if (!answer && s.matches("(?s)[A-Z]+ /.*")) download[0] = s.startsWith("GET /rpc/download");
				for (int off = 0, k; off < n; off += k) {
					k = answer && download[0] ? take(n - off) : n - off;
					out.write(b, off, k);
				}
			}
			// Closing out at the end of input passes the end of stream on to the other side.
			out.close();
		}

		interface Job {
			void run() throws Exception;
		}

		private static void run(Job job) {
			// Daemon threads keep leftover relay threads from holding the JVM open; any exception,
			// as from a closed socket, just ends the thread.
			Thread t = new Thread(() -> {
				try {
					job.run();
				} catch (Exception gone) {
					// a side closed
				}
			});
			t.setDaemon(true);
			t.start();
		}

		public void close() throws java.io.IOException {
			// gated is cleared and the budget lifted before the server closes, so held pumps
			// resume; the accept loop then ends on its exception.
			gated = null;
			allow(Long.MAX_VALUE);
			server.close();
		}
	}
}
