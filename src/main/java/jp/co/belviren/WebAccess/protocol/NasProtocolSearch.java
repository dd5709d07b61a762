/*
 * Sends a search request to the server's "/search" procedure with HTTP GET and turns the reply
 * into a Response. A caller gets a new object from getInstance, sets the query with setSearchText
 * and the folder with setCurrentPath, then calls Execute. Both setters percent-encode their input
 * through FileUtil.encodePath before storing it. On status 200 the body is joined into one string
 * and parsed by the inherited wrapextJSON. On any other status the error body is scanned for a
 * session failure, and exceptions become the inherited SOCKET_EXCEPTION, IO_EXCEPTION or
 * NAS_PROTOCOL_EXCEPTION codes.
 */
package jp.co.belviren.WebAccess.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;

import jp.co.belviren.WebAccess.util.FileUtil;

import org.json.JSONObject;

public class NasProtocolSearch extends NasProtocol {
	private static String TAG = "NasProtocolSearch";
	// search用
	private Activity mActivity;
	TextView mEditAlertText;
	EditText mEditSearchText;
	AlertDialog mSimpleMessageDialog;
	
	/**
	 * Each call builds a new object and nothing is cached, so every search starts with null query
	 * and path.
	 */
	public static synchronized NasProtocolSearch getInstance(){
		return new NasProtocolSearch();
	}
	
	@Deprecated
	public NasProtocolSearch() {
		// mProc is appended to rpc in execute; path and query stay null until the setters run, so
		// execute leaves them out.
		mProc = "/search";
		mMethod = HTTP_GET;
		mUrl = null;

		// パラメータ用初期化
		mSearchText = null;
		mCurrentPath=null;
	}
	
	public void init(Activity act){
		mActivity = act;
	}
	
	public void setSearchText(String searchText){
		String encodeSearchText = FileUtil.encodePath(searchText);
		// Any %20 that encodePath emits is sent as "+", so a query encoded as "a%20b" goes out as
		// "a+b".
		encodeSearchText = encodeSearchText.replace("%20", "+");
		mSearchText = encodeSearchText;
		Log.d("TAG", "\uFFFDG\uFFFD\uFFFD\uFFFDR\uFFFD[\uFFFDh\uFFFD\uFFFD\uFFFD\uA0BD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFDp\uFFFD\uFFFD="+mSearchText);
	}

	public void setCurrentPath(String currentpath){
		mCurrentPath=FileUtil.encodePath(currentpath);
	}


	/**
	 * Unlike the thumbnail and upload Execute methods, this one makes a single attempt with no
	 * host-name retry.
	 */
	public Response Execute() {

		return execute();
	}

	
	private Response execute(){
		Response response;
		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}
		// With both values set the URL becomes rpc + "/search" + encoded path + "?query=" + text,
		// e.g. ".../search/docs?query=a+b".
		if(mCurrentPath != null){
		strRpc+= mCurrentPath + "?";
		}
		if(mSearchText != null){
		strRpc += "query=" + mSearchText;
		}
		Log.v(TAG, "getURL-->"+getURL(strRpc));
		// HTTP GETリクエストの準備
		BufferedReader reader = null;
		try {
			setTimeOut(FILESEARCH_TIMEOUT); // タイムアウトの設定
			HttpURLConnection http = makeHttpConnection(getURL(strRpc));
			http.setRequestMethod("GET");
			// mCookie must be non-null; an empty string means no Cookie header is sent.
			if(!mCookie.equals(""))
			{
				http.setRequestProperty("Cookie", mCookie);
			}
			http.setRequestProperty("User-Agent", mUserAgent);
			// getResponseCode sends the request, and its status is stored before any body is read.
			response = new Response(http.getResponseCode());
			if (response.mCode == 200){
			    InputStream is = http.getInputStream(); 
		        reader = new BufferedReader(new InputStreamReader(is));
		        String message = "";
				String strJson = "";
		        // readLine drops line breaks, so the lines are joined with no separator before
		        // parsing.
		        while((message = reader.readLine()) != null){
		        	strJson += message;
		        }
		        Log.d(TAG, "strJson=" + strJson);
		        JSONObject obj = super.wrapextJSON(strJson);
		        // If parsing yields null, the response keeps code 200 with no list result set.
		        if (obj != null){
			        response.setLsResult(obj);
		        }
		    }else
			{
				InputStream is = http.getErrorStream(); 
				// An error with an empty body has no error stream; its status is kept.
				if(is == null)
				{
					return response;
				}
				reader = new BufferedReader(new InputStreamReader(is));
				String message = "";
				String line = "";
				while((line = reader.readLine()) != null){
					message += line;
				}
				// セッションがとれないかも
				if(message.toLowerCase().indexOf("session") >= 0)
				{
					response.mCode = SESSION_ERROR;
					Log.e(TAG, "session error!!!");
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			response = new Response(SOCKET_EXCEPTION);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			response = new Response(IO_EXCEPTION);
		} catch (Exception e) {
			e.printStackTrace();
			response = new Response(NAS_PROTOCOL_EXCEPTION);
		} finally {
			// The reader is null when the request failed before a body was opened; close errors
			// are ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return response;
	}
	
}
