/*
 * Logs in by POSTing the form-encoded user and password to rpc + "/login". On HTTP 200 it stores
 * the Set-Cookie header in the shared static cookie and parses the JSON body into a login-specific
 * Response. That Response shadows the base Response and collects a FileTypeConfig for each of the
 * ".txt" and ".jpg" entries under data.ext_config; a missing or incomplete entry is skipped with a
 * log line. The login flag is not set here, so setLoginState(true) must follow before later
 * requests will send the cookie.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BizProtocolLogin extends BizProtocol {
	private static String TAG = "BizProtocolLogin";

	private String mUser;
	private String mPassword;

	public class Response {
		private String mLang;
		private String mName;
		private ArrayList<FileTypeConfig> mFileConfig = new ArrayList<FileTypeConfig>();
		private int mCode;

		public Response(int code) {
			mCode = code;
		}

		/**
		 * json is the head object built by wrapextJSON, so "data" is the parsed body itself. A
		 * missing "data" or "ext_config" throws out of the constructor, and execute then returns
		 * BIZ_PROTOCOL_EXCEPTION.
		 */
		public Response(int code, JSONObject json) throws JSONException {
			mCode = code;

			JSONObject dateJson = json.getJSONObject("data");
			JSONObject ext_configJson = dateJson.getJSONObject("ext_config");
			// Each type is parsed on its own, so a missing key inside ".txt" drops only that entry
			// and ".jpg" is still tried.
			try {
				JSONObject jsonTxt = ext_configJson.getJSONObject(".txt");
				FileTypeConfig mFileConfigTxt = new FileTypeConfig(".txt",
						jsonTxt.getString("description"), jsonTxt
								.getString("mime_type"), jsonTxt
								.getString("icon_S"), jsonTxt
								.getString("icon_M"), jsonTxt
								.getString("icon_L"), jsonTxt
								.getString("icon_LL"), jsonTxt
								.getString("open"));
				mFileConfig.add(mFileConfigTxt);
			} catch (JSONException e) {
				Log
						.i(TAG,
								"Response data dosen't include \".txt\"");
			}
			try {
				JSONObject jsonJpg = ext_configJson.getJSONObject(".jpg");
				FileTypeConfig mFileConfigJpg = new FileTypeConfig(".jpg",
						jsonJpg.getString("description"), jsonJpg
								.getString("mime_type"), jsonJpg
								.getString("icon_S"), jsonJpg
								.getString("icon_M"), jsonJpg
								.getString("icon_L"), jsonJpg
								.getString("icon_LL"), jsonJpg.getString("open"));
				mFileConfig.add(mFileConfigJpg);
			} catch (JSONException e) {
				Log
						.i(TAG,
								"Response data dosen't include \".jpg\"");
			}
		}

		public int getCode() {
			return mCode;
		}

		public String getLang() {
			return mLang;
		}

		public String getName() {
			return mName;
		}

		public ArrayList<FileTypeConfig> getFileConfig() {
			return mFileConfig;
		}

		/**
		 * Holds the strings for one file extension exactly as the server sent them.
		 */
		public class FileTypeConfig {
			private String mFileType;
			private String mDescription;
			private String mMimeType;
			private String mIconS;
			private String mIconM;
			private String mIconL;
			private String mIconLL;
			private String mOpen;

			public FileTypeConfig(String fileType, String description,
					String mimeType, String iconS, String iconM, String iconL,
					String iconLL, String open) {
				mFileType = fileType;
				mDescription = description;
				mMimeType = mimeType;
				mIconS = iconS;
				mIconM = iconM;
				mIconL = iconL;
				mIconLL = iconLL;
				mOpen = open;
			}

			public String getFileType() {
				return mFileType;
			}

			public String getDescription() {
				return mDescription;
			}

			public String getMimeType() {
				return mMimeType;
			}

			public String getIconS() {
				return mIconS;
			}

			public String getIconM() {
				return mIconM;
			}

			public String getIconL() {
				return mIconL;
			}

			public String getIconLL() {
				return mIconLL;
			}

			public String getOpen() {
				return mOpen;
			}
		}
	}

	public static synchronized BizProtocolLogin getInstance() {
		return new BizProtocolLogin();
	}

	protected BizProtocolLogin() {
		super();
		mProc = "/login";
		mMethod = HTTP_POST;
		// Starting from empty strings means the body is still well formed when the setters are
		// never called.
		mUser = "";
		mPassword = "";
	}

	public void setUser(String user) {
		mUser = user;
	}

	public void setPassword(String password) {
		mPassword = password;
	}
	
	public Response Execute(){
    	Response res = execute();
    	// this condition can never hold, so no retry takes place
    	if (res.mCode < 0) {
    		if (res.mCode == HttpURLConnection.HTTP_OK) {
    			res = execute();
    		}
        }
    	return res;
    }

	// form-encodes a value for the POST body
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	private Response execute() {
		Response res;

		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}

		Log.v(TAG, strRpc);
		String strPost = "user=" + encode(mUser) + "&password=" + encode(mPassword);
		try {
			int code;
			HttpURLConnection http = makeHttpConnection(getURL(strRpc));
			http.setDoOutput(true);
			http.setRequestMethod(HTTP_POST);
			http.setRequestProperty("Host", (new URL(getURL(strRpc))).getHost());
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.setRequestProperty("Content-Length", String.valueOf(strPost.length()));
			// No Cookie header is sent here, unlike the base execute, so a login always starts
			// without the previous session.
			http.setRequestProperty("User-Agent", mUserAgent);
			OutputStreamWriter osw = new OutputStreamWriter(http.getOutputStream());
			osw.write(strPost);
			osw.close();
			code = http.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// Stored before the body is parsed, so the cookie is replaced even when JSON
				// parsing then fails and the result is BIZ_PROTOCOL_EXCEPTION. If the header is
				// absent, getHeaderField returns null.
				mCookie = http.getHeaderField("set-cookie");
				InputStream inputStream = http.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String body = "";
				String line;
				while ((line = reader.readLine()) != null) {
					body += line;
				}
				reader.close();
				// The wrapped head object is what the Response constructor expects, with the raw
				// body under "data".
				JSONObject jsonData = super.wrapextJSON(body);
				Log.d(TAG, "json to String = " + jsonData.toString());
				res = new Response(code, jsonData);
			} else {
				// Unlike the base execute, a failed login keeps its raw status and never maps the
				// response to SESSION_ERROR.
				Log.d(TAG, "login error : code = " + code);
				res = new Response(code);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			res = new BizProtocolLogin.Response(SOCKET_EXCEPTION);
		} catch (SocketException e) {
			e.printStackTrace();
			res = new BizProtocolLogin.Response(SOCKET_EXCEPTION);
		} catch (IOException e) {
			e.printStackTrace();
			res = new BizProtocolLogin.Response(BizProtocol.IO_EXCEPTION);
		} catch (Exception e) {
			e.printStackTrace();
			res = new BizProtocolLogin.Response(BizProtocol.BIZ_PROTOCOL_EXCEPTION);
		}
		return res;
	}
}
