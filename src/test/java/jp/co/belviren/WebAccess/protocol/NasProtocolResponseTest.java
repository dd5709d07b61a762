package jp.co.belviren.WebAccess.protocol;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NasProtocolResponseTest {
	private static JSONObject entry(String name, boolean dir) throws Exception {
		return new JSONObject().put("name", name).put("path", "/" + name).put("directory", dir)
				.put("writable", true).put("size", 1L).put("atime", 0).put("mtime", 0).put("ctime", 0);
	}

	@Test
	public void listingPutsFoldersFirstThenNamesAndHidesDotEntries() throws Exception {
		JSONArray arr = new JSONArray().put(entry("b.txt", false)).put(entry(".hidden", true))
				.put(entry("zdir", true)).put(entry("A.jpg", false)).put(entry("adir", true));
		NasProtocol.Response r = new NasProtocolLs().new Response(200);
		r.setLsResult(new JSONObject().put("data", arr));
		ArrayList<String> names = new ArrayList<String>();
		for (FileInfo fi : r.getList()) {
			names.add(fi.getName());
		}
		assertEquals("[adir, zdir, A.jpg, b.txt]", names.toString());
	}

	@Test(expected = org.json.JSONException.class)
	public void entryMissingAKeyIsRejected() throws Exception {
		JSONObject bad = entry("x", false);
		bad.remove("mtime");
		new NasProtocolLs().new Response(200).setLsResult(new JSONObject().put("data", new JSONArray().put(bad)));
	}
}
