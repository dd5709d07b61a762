/*
 * Pins FileUtil's path encoding, decoding and URL test with worked strings.
 */
package jp.co.belviren.WebAccess.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Test
	public void encodePathKeepsSlashesAndEncodesSpacesAndPlus() {
		// Each segment is percent-encoded as UTF-8: space becomes %20, + becomes %2B and 写 its
		// three bytes E5 86 99. The slashes stay.
		assertEquals("/my%20dir/a%2Bb%20%E5%86%99.jpg", FileUtil.encodePath("/my dir/a+b 写.jpg"));
	}

	@Test
	public void decodePathUndoesEncodePathAndKeepsAPlainPlus() {
		assertEquals("/my dir/a+b 写.jpg", FileUtil.decodePath(FileUtil.encodePath("/my dir/a+b 写.jpg"), "UTF-8"));
		// A literal + is kept, not turned into a space as form decoding would.
		assertEquals("/Download/a+b.txt", FileUtil.decodePath("/Download/a+b.txt", "UTF-8"));
	}

	@Test
	public void isURLTakesANasNameAndRefusesOneWithASpace() {
		assertTrue(FileUtil.isURL("mynas"));
		assertFalse(FileUtil.isURL("my nas"));
	}
}
