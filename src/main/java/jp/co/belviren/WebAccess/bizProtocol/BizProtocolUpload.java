/*
 * Uploads one local file as a multipart POST to a URL built from the base rpc address, the upload
 * procedure and the destination directory, and reports progress as a percentage. Callers set the
 * source file, the destination and an optional listener, then call Execute, which runs the private
 * execute and returns its Response code. The multipart entity calls back onProgress while bytes go
 * out. setCancel aborts the in-flight post from another thread, and execute turns that abort into
 * a success code.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jp.co.belviren.WebAccess.ProgressListener;
import jp.co.belviren.WebAccess.protocol.CountingMultipartRequestEntity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BizProtocolUpload extends BizProtocol implements CountingMultipartRequestEntity.ProgressListener {

	// ログ用タグ
	private static String TAG = "BizProtocolUpload";
	
	private String mSrcFile;
	private String mDstPath;
	
	private HttpPost mPost;
	
	private ProgressListener mListener;
	/**
	 * Total multipart length, read once per execute and used as the denominator for progress.
	 */
	private long mSize;
	
	
	
	/**
	 *　コンストラクタ
	 */
	protected BizProtocolUpload() {
		super();
		mProc = "/upload";
		mMethod = HTTP_POST;
		mSrcFile = new String("");
		mDstPath = new String("");
		mListener = null;
	}

	/**
	 *　インスタンス取得
	 * 
	 * @return インスタンス
	 */
	public static synchronized BizProtocolUpload getInstance() {
		// Creates a new object on each call, so separate uploads share no source, destination or
		// listener state.
		return new BizProtocolUpload();
	}
	
	/**
	 *　アップロード元ファイル設定
	 * 
	 * @param file
	 *            アップロード元ファイル
	 */
	public void setSrcFile(String file) {
		mSrcFile = file;
	}

	/**
	 *　アップロード先パス設定
	 * 
	 * @param dst
	 *            アップロード先パス
	 */
	public void setDst(String dst) {
		// Only the parent directory is kept, so "/share/docs/a.txt" becomes "/share/docs". A path
		// with no parent yields null, and execute then leaves it off the URL.
		File f = new File(dst);
		mDstPath = f.getParent();
	}

	/**
	 *　プログレスリスナ
	 * 
	 */
	public void setProgressListener(ProgressListener listener) {
		mListener = listener;
	}
	
	/**
	 *　アップロード実行(リトライ付き)
	 *
	 * @return Response
	 */
	public Response Execute() {
		
		Response res = execute();
		if(res.mCode < 0) {
			if(res.mCode == HttpStatus.SC_OK) {
				res = execute();
			}
		}

		return res;
	}

	/**
	 *　アップロード実行
	 * 
	 * @return Response
	 */
	private Response execute() {
		int nCode = 0;
		// Cleared on each run so a cancel from an earlier upload does not turn a later IO failure
		// into success.
		mCancel = false;

		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}
		if (mDstPath != null) {
			strRpc += mDstPath;
		}
		Log.v(TAG, strRpc);
		
		File file = new File(mSrcFile);
		HttpClient httpClient = new DefaultHttpClient();

		mPost = new HttpPost(getURL(strRpc));
		
		try { 
			CountingMultipartRequestEntity entity = new CountingMultipartRequestEntity(); 
			entity.addPart("filename", new FileBody(file)); 
			entity.setListener(this);
			mSize = entity.getContentLength();
			
	    	Log.d(TAG, "URL = " + getURL(strRpc));
	    	Log.d(TAG, "total size = " + mSize);
	    	mPost.setEntity(entity); 
			
			// The session cookie is sent only while logged in.
			if (getLoginState()) {
				mPost.setHeader("Cookie", mCookie);
			}
			mPost.setHeader("User-Agent", mUserAgent);
	    	
	    	HttpResponse res = httpClient.execute(mPost);

            final StatusLine status = res.getStatusLine();
            nCode = status.getStatusCode();
            Log.d(TAG, "code = " + status.getStatusCode());
            
			HttpEntity resEntity = res.getEntity();

			if(resEntity != null) {
	            InputStream is = resEntity.getContent();
				BufferedReader readerRes = new BufferedReader(new InputStreamReader(is));
				String strJson = new String("");
				// Lines are joined without separators, which still leaves a single JSON text for
				// the parse below.
				while(true) {
					String s = readerRes.readLine();
					if(s == null) {
						break;
					}
					strJson += s;
				}
				readerRes.close();
				
				Log.d(TAG, strJson);
				if(nCode == HttpStatus.SC_OK) {
					try {
						JSONObject json = super.wrapextJSON(strJson);
						JSONObject data = json.getJSONObject("data");
			            // A 200 whose data.success is not true is reported as 403, and a body that
			            // fails to parse is reported as 0.
			            if(data.getBoolean("success") != true) {
			            	nCode = HttpStatus.SC_FORBIDDEN;
			            }
						
					} catch (JSONException e) {
						Log.w(TAG, "JSONException");
						e.printStackTrace();
						nCode = 0;
					}
				}
			}

			if(nCode != HttpStatus.SC_OK) {
				Log.w(TAG, "Upload Error : response code = " + nCode);
			}
			
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException");
			e.printStackTrace();
		} catch (IOException e) {
			// An abort from setCancel surfaces here as an IOException and is reported as 200, so a
			// cancelled upload is not treated as an error. Other exceptions keep whatever code was
			// reached, which is 0 if no response arrived.
			if(mCancel == true) {
				Log.d(TAG, "Upload Canceled");
				nCode = HttpStatus.SC_OK;
			}
			else {
				Log.e(TAG, "IOException");
				e.printStackTrace();
			}
		}

		return new Response(nCode);
	}

	/**
	 *　アップロードキャンセル
	 * 
	 */
	@Override
	public void setCancel() {
		Log.e(TAG, "Upload shutdown");
		mCancel = true;
		// Aborting makes the blocked httpClient.execute call throw, and execute catches that
		// throw.
		mPost.abort();
	}

	@Override
	public void onProgress(long transferred) {
		// Skips reporting when the length is unknown or zero, which also avoids dividing by zero.
		// For example, 512 of 2048 bytes sent gives 25.
		if(mSize > 0 && mListener != null) {
			int val = (int)((transferred * 100.0) / mSize);
			mListener.onProgress(val);
		}
	}
}
