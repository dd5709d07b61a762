/*
 * Covers music playback from a NAS folder through WebAccessService and the WebAccessMusicPlayer
 * screen. start() installs a MediaPlayer info provider that records every data source handed to a
 * player and reports each one as 200000 ms long. Tests then fetch the last recorded URL with
 * ViewerTest.get to see which track is playing. The long test goes through the main screen over a
 * TransferTest.Relay and gates share requests so the background sharing can be stepped; the other
 * two drive the player screen or the service directly.
 */
package jp.co.belviren.WebAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import jp.co.belviren.WebAccess.FileView.ViewerTest;
import jp.co.belviren.WebAccessBiz.R;
import stubs.NasStub;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private NasStub nas;
	private TransferTest.Relay relay;
	/** The data sources handed to the host's MediaPlayer. */
	private final List<String> sources = new CopyOnWriteArrayList<>();

	@Before
	public void start() throws Exception {
		nas = App.startNas();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The source string is read by reflection from the data source object's "dataSource"
			// field.
			sources.add(ReflectionHelpers.getField(ds, "dataSource"));
			// MediaInfo(200000, 0): a 200000 ms duration and no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(200000, 0);
		});
	}

	@After
	public void stop() throws Exception {
		// Only the first test sets relay, so it may be null here.
		if (relay != null) relay.close();
		nas.stop();
	}

	private static void press(Activity a, int id) {
		a.findViewById(id).performClick();
		// Waits until the latest dialog is no longer showing, so the action behind the button has
		// finished.
		App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** What the last data source serves. */
	private String last() throws Exception {
		// The newest entry is the track now playing; with no entry, get(-1) throws.
		return ViewerTest.get(sources.get(sources.size() - 1));
	}

	@Test
	public void folderMusicPlaysWithNotificationAndPlayerScreenAndPausesOnCall() throws Exception {
		for (String n : new String[] {"a song.mp3", "b.mp3", "c.mp3"}) {
			Files.write(new File(App.folder(nas), "Music/" + n).toPath(), ("data of " + n).getBytes("UTF-8"));
		}
		relay = new TransferTest.Relay(nas.getPort());
		// The static touch semaphore is reset to a single free permit before the main screen
		// opens.
		WebAccess.touchSemaphore = new java.util.concurrent.Semaphore(1);
		WebAccess wa = relay.open(nas);
		GridView icons = (GridView) wa.findViewById(R.id.ThumbGridView);
		ViewerTest.tap(icons, "Music");
		App.waitFor(() -> App.texts(icons).contains("b.mp3"));
		// The rest of the list is shared on a thread that posts each refresh to the main thread
		// before its next share request, and a phone's main thread runs it at once: each share
		// request waits until the main looper has run what was posted before it.
		relay.gated = "POST /rpc/share";
		ViewerTest.tap(icons, "b.mp3");
		NotificationManager nm = (NotificationManager) wa.getSystemService(Context.NOTIFICATION_SERVICE);
		WebAccessService service = App.service;
		// Turns the gated relay one step at a time until the service holds all three tracks, each
		// with a share URL, and fails after 20 s.
		for (long end = System.currentTimeMillis() + 20000; service.getMusicList() == null || service.getMusicList().size() < 3
				|| !service.getMusicList().stream().allMatch(i -> i.mSharedUrl != null); relay.turn()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		relay.gated = null;
		assertTrue(service.isPlaying());
		assertEquals("data of b.mp3", last());
		// Notification 101 shows the playing icon, and its content intent is the one that opens
		// the player screen.
		Notification n = shadowOf(nm).getNotification(101);
		assertEquals(R.drawable.notif_playing, n.icon);
		WebAccessMusicPlayer mp = Robolectric.buildActivity(WebAccessMusicPlayer.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		App.idle(100);
		ListView list = (ListView) mp.findViewById(R.id.service_request_list_view);
		assertEquals("[a song.mp3, b.mp3, c.mp3]", App.texts(list).toString());
		MarqueeView title = (MarqueeView) list.findViewWithTag("titleM");
		assertEquals("b.mp3", title.getText().toString());
		// The title's scroll offset must change within 200 ms, so the marquee is running.
		int x = title.getScrollX();
		App.idle(200);
		assertNotEquals(x, title.getScrollX());

		press(mp, R.id.music_pause);
		assertFalse(service.isPlaying());
		assertEquals(View.VISIBLE, mp.findViewById(R.id.music_play).getVisibility());
		assertEquals(R.drawable.notif_halt, shadowOf(nm).getNotification(101).icon);
		press(mp, R.id.music_play);
		assertTrue(service.isPlaying());
		press(mp, R.id.music_next);
		assertEquals("data of c.mp3", last());
		press(mp, R.id.music_prev);
		assertEquals("data of b.mp3", last());
		// One press of the mode button moves the service to ALL_LOOP.
		press(mp, R.id.music_mode);
		assertEquals(WebAccessService.PlayMode.ALL_LOOP, service.getPlayMode());
		// A long click on row 0 plays "a song.mp3", whose name holds a space.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("data of a song.mp3", last());
		assertTrue(service.isPlaying());

		// A ringing call pauses playback, and the player screen shows its play button again.
		shadowOf((TelephonyManager) wa.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
		assertFalse(service.isPlaying());
		assertEquals(View.VISIBLE, mp.findViewById(R.id.music_play).getVisibility());
		press(mp, R.id.music_play);
		assertTrue(App.menu(wa).findItem(R.id.menu_music_stop).isVisible());
		App.menu(wa).performIdentifierAction(R.id.menu_music_stop, 0);
		assertFalse(service.isPlaying());
	}

	@Test
	public void playerScreenClosedBeforeTheServiceConnectsClosesQuietly() {
		// The binding never connects.
		Application app = RuntimeEnvironment.getApplication();
		// The service cannot be bound, and unbinding does not call onServiceDisconnected, so the
		// screen is created and destroyed without a connection and must not throw.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, WebAccessService.class));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		Robolectric.buildActivity(WebAccessMusicPlayer.class).setup().destroy();
	}

	@Test
	public void laterTracksKeepTheServerFoundThroughTheFirstShareUrl() {
		WebAccessService service = Robolectric.buildService(WebAccessService.class).create().get();
		ArrayList<PlayMediaInfo> list = new ArrayList<PlayMediaInfo>();
		// The first share URL has an extra path segment before /axs, and the second names a host
		// that cannot be reached. The sources show the first URL played from the stub's base URL
		// without that segment, and the second's /axs/r:2/c.mp3 path moved onto the same server.
		for (String url : new String[] {nas.getBaseUrl() + "/OfficeNAS/axs/a:1/b.mp3", "http://nas.invalid/axs/r:2/c.mp3"}) {
			PlayMediaInfo info = new PlayMediaInfo();
			// mPath is the part from the last slash, such as "/b.mp3".
			info.mPath = url.substring(url.lastIndexOf('/'));
			info.mSharedUrl = url;
			list.add(info);
		}
		assertTrue(service.startMusicPlay(list, 0));
		assertEquals(nas.getBaseUrl() + "/axs/a:1/b.mp3", sources.get(sources.size() - 1));
		assertTrue(service.nextMusicPlay());
		assertEquals(nas.getBaseUrl() + "/axs/r:2/c.mp3", sources.get(sources.size() - 1));
	}
}
