/*
 * Sends form-encoded POST requests over HttpURLConnection and turns each outcome into a Response
 * that holds either an HTTP status or one of the negative error codes declared below. Subclasses
 * build an RPC path from rpc plus their mProc suffix and pass it, with a POST body, to Execute.
 * Execute calls execute, which maps the path through getURL and opens the connection with
 * makeHttpConnection. The cookie, login flag, Biz object and user agent are static, so every
 * instance shares one session, and the cookie is only sent while getLoginState is true. The
 * timeout and the cancel flag belong to each instance.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.co.belviren.WebAccess.biz.Biz;


import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class BizProtocol {
	private static String TAG = "BizProtocol";
	/**
	 * Negative codes mark local failures so they cannot be confused with HTTP statuses, which are
	 * always positive; SESSION_ERROR (0) replaces a failing status when the error body mentions a
	 * session.
	 */
	public static final int SOCKET_EXCEPTION = -2;
	public static final int IO_EXCEPTION = -3;
	public static final int NETWORK_PROTOCOL_EXCEPTION = -4;
	public static final int BIZ_PROTOCOL_EXCEPTION = -6;
	public static final int SESSION_ERROR = 0;
	/**
	 * Milliseconds (15 s). makeHttpConnection applies it to both the connect timeout and the read
	 * timeout.
	 */
	public static final int DEFAULT_TIMEOUT = 15000;
	public static final int FILESEARCH_TIMEOUT = 60 * 1000;
	public static String HTTP_POST = "POST";
	public static String HTTP_GET = "GET";
	protected String urlhead = "http://";
	protected String rpc = "/rpc";

	/**
	 * Overwritten by every makeHttpConnection call. execute and getRedirectURL work on their own
	 * local variable of the same name.
	 */
	private HttpURLConnection http;
	protected static Biz mBiz;
	/**
	 * Set by the login request from its Set-Cookie header and reset to "" by logout. It is
	 * attached as the Cookie header only while the login flag is true.
	 */
	protected static String mCookie;
	private static boolean mLoginState = false;
	public static String mUserAgent;
	private int mTimeout = DEFAULT_TIMEOUT;

	protected String mUrl;
	protected String mProc = null;
	protected String mMethod = null;
	protected String mPostData = null;
	protected String mPath;
	protected Boolean mCancel = false;

	/**
	 * mCode is an HTTP status, SESSION_ERROR or a negative constant. mMessage starts empty and
	 * receives the body lines joined without separators.
	 */
	public class Response {
		public int mCode;
		public String mMessage;

		public Response(int code) {
			mCode = code;
			mMessage = "";
		}
	}

	protected BizProtocol() {
	}

	/**
	 * Builds a new instance on every call, so timeout and cancel settings never carry over between
	 * callers.
	 */
	public static synchronized BizProtocol getInstance() {
		return new BizProtocol();
	}

	/**
	 * Sets the login state.
	 * 
	 * @param state
	 *            The state ('true' means login state).
	 */
	public static void setLoginState(boolean state) {
		// The flag becomes true only when it is requested and the cookie is non-empty. After
		// logout sets the cookie to "", a call with true still leaves the state logged out.
		mLoginState = state && !mCookie.equals("");
	}

	/**
	 * Gets the login state.
	 * 
	 * @return Returns the state ('true' means login state).
	 */
	public static boolean getLoginState() {
		return mLoginState;
	}

	/**
	 * Sets Biz object.
	 * 
	 * @param biz
	 *            Biz object.
	 */
	public static void setBiz(Biz biz) {
		mBiz = biz;
	}

	/**
	 * Registers plain http on port 80 and https on 443 behind a thread-safe connection manager,
	 * and builds a new client on each call; the download request uses it.
	 */
	public static HttpClient getHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", new PlainSocketFactory(),
				80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		return new DefaultHttpClient(new ThreadSafeClientConnManager(
				new BasicHttpParams(), schemeRegistry), new BasicHttpParams());
	}

	/**
	 * Sets the cancel bit for stopping access.
	 */
	public void setCancel() {
		mCancel = true;
	}

	/**
	 * Returns its argument unchanged, so the path handed to execute must already be an absolute
	 * URL. Otherwise URL parsing fails inside makeHttpConnection and execute reports
	 * BIZ_PROTOCOL_EXCEPTION.
	 */
	public String getURL(String rpc) {
		return rpc;
	}
	/**
	 * Runs a single request through execute and returns its Response unchanged.
	 */
	protected Response Execute(String path, String param) {
		Response res = execute(path, param);
		// this condition can never hold, so no retry takes place
		if (res.mCode < 0) {
			if (res.mCode == HttpURLConnection.HTTP_OK) {
				res = execute(path, param);
			}
		}
		return res;
	}

	/**
	 * Same scheme setup as getHttpClient, but it also caps the pool at 100 total connections and
	 * pins HTTP/1.1.
	 */
	protected HttpClient initHttpClient() {
		final HttpParams oHttpParams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(oHttpParams, 100);
		HttpProtocolParams.setVersion(oHttpParams, HttpVersion.HTTP_1_1);
		final SchemeRegistry oSchemeRegistry = new SchemeRegistry();
		oSchemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		oSchemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));
		final ClientConnectionManager oConnectionManager = new ThreadSafeClientConnManager(
				oHttpParams, oSchemeRegistry);
		final HttpClient oClient = new DefaultHttpClient(oConnectionManager,
				oHttpParams);
		return oClient;
	}

	/**
	 * All request properties must be set before getOutputStream, because obtaining the stream
	 * starts the request. Writing and closing the body and then calling getResponseCode completes
	 * the exchange.
	 */
	protected Response execute(String strPath, String strPost) {
		Response res;
		try {
			HttpURLConnection http = makeHttpConnection(getURL(strPath));
			http.setDoOutput(true);
			http.setRequestMethod(HTTP_POST);
			http.setRequestProperty("Host", (new URL(getURL(strPath))).getHost());
			http.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			http.setRequestProperty("Content-Length",
					String.valueOf(strPost.length()));
			http.setRequestProperty("User-Agent", mUserAgent);
			// The session cookie goes out only when setLoginState(true) has been accepted.
			if (getLoginState()) {
				http.setRequestProperty("Cookie", mCookie);
			}
			OutputStreamWriter osw = new OutputStreamWriter(
					http.getOutputStream());
			osw.write(strPost);
			osw.close();
			res = new Response(http.getResponseCode());
			if (res.mCode == HttpURLConnection.HTTP_OK) {
				String rsv = "";
				InputStream inputStream = http.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						inputStream));
				// readLine strips line terminators, so a multi-line body ends up as one
				// concatenated line in mMessage.
				while ((rsv = rd.readLine()) != null) {
					res.mMessage += rsv;
				}
				rd.close();
				Log.d(TAG, "HTTP_OK : message = " + res.mMessage);
			} else {
				String rsv = "";
				// Any status other than 200 is read from the error stream instead of the input
				// stream.
				InputStream inputStream = http.getErrorStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						inputStream));
				while ((rsv = rd.readLine()) != null) {
					res.mMessage += rsv;
				}
				// Case-insensitive substring test. For example, a 401 whose body reads "Session
				// expired" is returned with code 0 (SESSION_ERROR), while its text stays in
				// mMessage.
				if (res.mMessage.toLowerCase().indexOf("session") >= 0) {
					res.mCode = SESSION_ERROR;
				}
				Log.e(TAG, "HTTP_NG : code = " + res.mCode);
				Log.e(TAG, res.mMessage);
				rd.close();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			res = new Response(SOCKET_EXCEPTION);
		} catch (SocketException e) {
			e.printStackTrace();
			res = new Response(SOCKET_EXCEPTION);
		} catch (IOException e) {
			e.printStackTrace();
			res = new Response(IO_EXCEPTION);
		} catch (Exception e) {
			e.printStackTrace();
			res = new Response(BizProtocol.BIZ_PROTOCOL_EXCEPTION);
		}
		return res;
	}

	/**
	 * Only creates and configures the connection; no network traffic happens until the caller
	 * writes or asks for the response. setTimeOut must therefore be called before this method to
	 * have any effect.
	 */
	public HttpURLConnection makeHttpConnection(String strUrl)
			throws BizProtocolException {
		http = null;
		Log.v(TAG, "make URL");
		java.net.URL url;
		try {
			url = new java.net.URL(strUrl);
		} catch (MalformedURLException e) {
			throw new BizProtocolException(e);
		}
		Log.v(TAG, "connection open");
		try {
			http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(mTimeout);
			http.setReadTimeout(mTimeout);
			Log
					.d("HttpURLConnection", "\ufffd^\ufffdC\ufffd\ufffd\ufffdA\ufffdE\ufffdg\ufffd\u03cdX=" + mTimeout
							+ "ms.");
		} catch (Exception e) {
			throw new BizProtocolException(e);
		}
		return http;
	}

	public Response getRedirectURL(String urlseed) {
		Log.d(TAG, "getRedirectURL : urlseed = " + urlseed);
		Response res;
		try {
			HttpURLConnection http = makeHttpConnection(urlseed);
			// The status is discarded; asking for it forces the request so that getURL reflects
			// any redirect the connection followed.
			http.getResponseCode();
			String url = http.getURL().toString();
			Log.d(TAG, "getRedirectURL : " + url);
			if (url.substring(0, "http://".length()).equals("http://")) {
				res = new Response(HttpURLConnection.HTTP_OK);
			} else {
				res = new Response(NETWORK_PROTOCOL_EXCEPTION);
			}
			res.mMessage = url;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			res = new Response(SOCKET_EXCEPTION);
		} catch (SocketException e) {
			e.printStackTrace();
			res = new Response(SOCKET_EXCEPTION);
		} catch (IOException e) {
			e.printStackTrace();
			res = new Response(IO_EXCEPTION);
		} catch (Exception e) {
			e.printStackTrace();
			res = new Response(BizProtocol.BIZ_PROTOCOL_EXCEPTION);
		}
		return res;
	}

	/**
	 * Wraps the JSON string and extracts the head object.
	 * 
	 * @param strJson
	 *            The string of json.
	 * @return JSONObject The JSON object of head data.
	 * @throws JSONException
	 */
	public JSONObject wrapextJSON(String strJson) throws JSONException {
		Log.v(TAG, "wrapextJSON");
		// Wrapping lets arrays and scalars parse as well as objects. For example, "[1,2]" becomes
		// the head object {"data":[1,2]}, which the login request reads through its "data" key.
		String wrapped = "{\"head\":{\"data\":" + strJson + "}}";
		try {
			JSONObject jsonObj = new JSONObject(wrapped);
			Log.v(TAG, "jsonextract start");
			JSONObject jsonData = jsonObj.getJSONObject("head");
			Log.v(TAG, "jsonextract out");
			return jsonData;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Builds a Response with an empty message and the given code, without any network access.
	 */
	public Response getDummyResponse(int code) {
		return new Response(code);
	}

	/**
	 * Sets the connect/read timeout milli second.
	 * 
	 * @param timeout
	 *            milli second.
	 */
	public void setTimeOut(int timeout) {
		// Stored per instance and read only when makeHttpConnection opens the next connection.
		mTimeout = timeout;
	}

}
