/*
 * Checks how NasProtocol responses are built: a JSON listing parsed into sorted FileInfo entries,
 * an entry missing a key, and the codes Execute keeps from two local servers. One server is a
 * NasStub over a temporary folder; the other is a bare JDK HttpServer that sets no cookie and
 * sends errors without a body. logIn points the shared NasProtocol state at either server. Each
 * test clears the cookie and stops its server in finally, so later tests start logged out.
 */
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
	/**
	 * Builds one listing entry holding every key the parser reads; tests remove a key from it to
	 * break it.
	 */
	private static JSONObject entry(String name, boolean dir) throws Exception {
		return new JSONObject().put("name", name).put("path", "/" + name).put("directory", dir)
				.put("writable", true).put("size", 1L).put("atime", 0).put("mtime", 0).put("ctime", 0);
	}

	@Test
	public void listingPutsFoldersFirstThenNamesAndHidesDotEntries() throws Exception {
		JSONArray arr = new JSONArray().put(entry("b.txt", false)).put(entry(".hidden", true))
				.put(entry("zdir", true)).put(entry("A.jpg", false)).put(entry("adir", true));
		// Response is an inner class, so it is made from an NasProtocolLs instance.
		NasProtocol.Response r = new NasProtocolLs().new Response(200);
		r.setLsResult(new JSONObject().put("data", arr));
		ArrayList<String> names = new ArrayList<String>();
		for (FileInfo fi : r.getList()) {
			names.add(fi.getName());
		}
		// Folders adir and zdir come first, then files; A.jpg precedes b.txt. .hidden starts with
		// a dot and is dropped even though it is a folder.
		assertEquals("[adir, zdir, A.jpg, b.txt]", names.toString());
	}

	@Test(expected = org.json.JSONException.class)
	public void entryMissingAKeyIsRejected() throws Exception {
		JSONObject bad = entry("x", false);
		bad.remove("mtime");
		new NasProtocolLs().new Response(200).setLsResult(new JSONObject().put("data", new JSONArray().put(bad)));
	}

	/** Points the protocol at the server on this port through the name lookup and logs in as admin. */
	private static void logIn(int port) {
		jp.co.belviren.WebAccess.nas.Nas n = new jp.co.belviren.WebAccess.nas.Nas();
		n.setDnsName("127.0.0.1:" + port);
		// getRedirectURL must answer 200 for the name lookup before the NAS is handed to the
		// protocol classes.
		assertEquals(200, n.getRedirectURL());
		NasProtocol.setNas(n);
		NasProtocolLogin login = NasProtocolLogin.getInstance();
		login.setUser("admin");
		login.setPassword("secret");
		assertEquals(200, login.Execute().getCode());
	}

	@Test
	public void errorStatusIsKeptUnlessTheBodyTellsOfTheSession() throws Exception {
		java.io.File root = java.nio.file.Files.createTempDirectory("nas").toFile();
		new java.io.File(root, "Docs").mkdirs();
		stubs.NasStub nas = new stubs.NasStub(root, "admin", "secret");
		nas.start(0);
		try {
			logIn(nas.getPort());
			NasProtocolLs ls = NasProtocolLs.getInstance();
			ls.setPath("/Missing");
			// A 404 for a missing path and a 403 for making an existing folder are passed through
			// as they came.
			assertEquals(404, ls.Execute().mCode);
			NasProtocolMkdir mkdir = NasProtocolMkdir.getInstance();
			mkdir.setDirPath("/Docs");
			assertEquals(403, mkdir.Execute().mCode);
			// The shared cookie is replaced by a session id the stub never issued. The resulting
			// error is reported as SESSION_ERROR, not as its HTTP status.
			NasProtocol.mCookie = "nassid=forgotten";
			mkdir.setDirPath("/New");
			assertEquals(NasProtocol.SESSION_ERROR, mkdir.Execute().mCode);
		} finally {
			NasProtocol.clearCookie();
			nas.stop();
		}
	}

	@Test
	public void loginWithoutCookieStillListsAndErrorsWithoutBodyKeepTheirStatus() throws Exception {
		// A terse NAS: login sets no cookie, and its errors carry no body.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// ls gets an empty JSON array and every other path an empty ext_config object. A path
			// ending in /Missing gets 404 with length -1, meaning no body at all.
			byte[] body = (path.startsWith("/rpc/ls") ? "[]" : "{\"ext_config\":{}}").getBytes("UTF-8");
			if (path.endsWith("/Missing")) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		try {
			// This login answer has no Set-Cookie, yet listing the root must still give 200.
			logIn(server.getAddress().getPort());
			NasProtocolLs ls = NasProtocolLs.getInstance();
			ls.setPath("/");
			assertEquals(200, ls.Execute().mCode);
			ls.setPath("/Missing");
			assertEquals(404, ls.Execute().mCode);
			NasProtocolRm rm = NasProtocolRm.getInstance();
			rm.setPath("/Missing");
			assertEquals(404, rm.Execute().mCode);
		} finally {
			NasProtocol.clearCookie();
			server.stop(0);
		}
	}
}
