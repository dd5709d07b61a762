/*
 * Tests MediaData and MediaDataManager directly, without the UI. It covers how an extension maps
 * to a media type and MIME type, how photo indexes wrap within a folder's list, and that items
 * past the first MEDIA_SIZE entries keep their type and purge runs on a filtered list.
 */
package jp.co.belviren.WebAccess.FileView;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.belviren.WebAccess.biz.BizMenuAccessController;
import jp.co.belviren.WebAccess.protocol.FileInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static FileInfo file(String name, boolean directory) {
		// The path is "/" plus the name and the other arguments are fixed, so only the name and
		// the directory flag vary.
		return new FileInfo(name, "/" + name, directory, true, 1, 0, 0, 0);
	}

	@Test
	public void mediaTypeComesFromTheLastExtensionInAnyCase() {
		// Each case is "extension EXPECTED". Mixed case shows that matching ignores case, and an
		// unknown extension must give NULL.
		String[] cases = {"ZIP ARCHIVE", "wma AUDIO", "Mp3 AUDIO_PLAY", "avi MOVIE", "mp4 MOVIE_PLAY", "htm HTML",
				"txt TEXT", "JPG IMAGE", "pdf DOCUMENT", "xlsx SPREADSHEET", "xyz NULL"};
		for (String c : cases) {
			String[] ext = c.split(" ");
			assertEquals(c, ext[1], new MediaData(context, ext[0]).mediaType.name());
		}
		assertEquals("text/html", new MediaData(context, "htm").mimeType);
		// Only the last dot counts, so a.tar.gz is read by gz. A directory, even one named like an
		// image, gets NULL, and so does a name without a dot.
		assertEquals(MediaData.MediaType.ARCHIVE, new MediaData(context, 0, file("a.tar.gz", false)).mediaType);
		assertEquals(MediaData.MediaType.NULL, new MediaData(context, 0, file("shots.png", true)).mediaType);
		assertEquals(MediaData.MediaType.NULL, new MediaData(context, 0, file("README", false)).mediaType);
	}

	@Test
	public void photoIndexesWrapAroundThePhotosOfTheFolder() {
		BizMenuAccessController.getInstance().setPolicy(false);
		MediaDataManager m = new MediaDataManager(context);
		m.init();
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		// Of the five entries, positions 1, 3 and 4 (a.png, b.jpg, c.gif) are photos; Docs is a
		// folder and notes.txt is text.
		for (String name : new String[] {"Docs", "a.png", "notes.txt", "b.jpg", "c.gif"}) {
			list.add(file(name, name.equals("Docs")));
		}
		m.setFileList("/", list);
		assertEquals(3, m.getPhotoCount());
		// Photo 1 is b.jpg at position 3. Photo 3 wraps to a.png at 1, and photo -1 wraps to c.gif
		// at 4. getIndexOfPhotoList maps position 4 back to photo 2.
		assertEquals(3, m.getPhotoIndexOfAllList(1));
		assertEquals(1, m.getPhotoIndexOfAllList(3));
		assertEquals(4, m.getPhotoIndexOfAllList(-1));
		assertEquals(2, m.getIndexOfPhotoList(4));
	}

	@Test
	public void itemsPastTheFirstWindowKeepTheirTypeAndPurgeStartsAtTheTop() {
		BizMenuAccessController.getInstance().setPolicy(false);
		MediaDataManager m = new MediaDataManager(context);
		m.init();
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		// MEDIA_SIZE text files fill the first window, so z.png and z.mp3 sit past it, at
		// MEDIA_SIZE and MEDIA_SIZE+1.
		for (int i = 0; i < m.MEDIA_SIZE; i++) {
			list.add(file(i + ".txt", false));
		}
		list.add(file("z.png", false));
		list.add(file("z.mp3", false));
		m.setFileList("/", list);
		assertEquals(MediaData.MediaType.IMAGE, m.getMediaType(m.MEDIA_SIZE));
		assertEquals(MediaData.MediaType.TEXT, m.getMediaType(0));
		// the music filter, scrolled to the top
		m.setListState(MediaDataManager.ListState.LIST_STATE_MUSIC);
		m.setVisiblePosision(0, 1);
		// There is no assertion: purge only has to finish without throwing once the music filter
		// is set and the visible range is at the top.
		m.purge();
	}
}
