package jp.co.belviren.WebAccess.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Test
	public void encodePathKeepsSlashesAndEncodesSpacesAndPlus() {
		assertEquals("/my%20dir/a%2Bb%20%E5%86%99.jpg", FileUtil.encodePath("/my dir/a+b 写.jpg"));
	}
}
