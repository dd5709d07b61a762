/*
 * Uploads one local file as a multipart POST to the server's "/upload" procedure, under the parent
 * folder of the chosen destination, and reports progress as a percentage. A caller sets
 * setSrcFile, setDst and optionally setProgressListener, then calls Execute. execute builds a
 * CountingMultipartRequestEntity whose callbacks reach onProgress, posts it with the cookie and
 * user agent, and reads the JSON reply. A 200 whose data.success is false becomes 403 with the
 * server's msg. setCancel aborts the stored HttpPost, and the IOException that follows is reported
 * as 200.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jp.co.belviren.WebAccess.ProgressListener;
import jp.co.belviren.WebAccess.util.FileUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ファイルアップロードプロトコルクラス
 */
public class NasProtocolUpload extends NasProtocol implements CountingMultipartRequestEntity.ProgressListener {
	private static String TAG = "NasProtocolUpload";
	private String mSrcFile;
	private String mDstPath;
	/**
	 * Total request length taken from the entity before sending; onProgress divides by it.
	 */
	private long mSize;
	/**
	 * Held in a field so setCancel can abort it while execute is sending; it is null until execute
	 * first runs.
	 */
	private HttpPost mPost;
	private ProgressListener mListener;

	/**
	 * オブジェクトのインスタンス取得
	 * @return オブジェクト
	 */
	public static synchronized NasProtocolUpload getInstance() {
		return new NasProtocolUpload();
	}

	/**
	 * コンストラクタ
	 * @deprecated <code>getInstance()</code>より取得
	 */	
	@Deprecated
	public NasProtocolUpload() {
		mProc = "/upload";
		mMethod = HTTP_POST;

		// パラメータ用初期化
		mSrcFile = "";
		mDstPath = "";
		mListener = null;
	}

	/**
	 * アップロード元ファイルを設定
	 * @param file アップロード対象の端末上のファイルパス
	 */
	public void setSrcFile(String file) {
		mSrcFile = file;
	}

	/**
	 * アップロード先を設定
	 * @param dst WebStorageサーバに送るファイルパス
	 */
	public void setDst(String dst) {
		// Only the parent of the encoded destination is kept: "/docs/a.txt" gives "/docs", and a
		// path with no parent gives null, which execute leaves out of the URL.
		String s = FileUtil.encodePath(dst);
		File f = new File(s);
		mDstPath = f.getParent();
	}
	
	/**
	 * アップロード進捗のリスナを設定
	 * @param listener アップロード進捗のリスナ
	 */
	public void setProgressListener(ProgressListener listener) {
		mListener = listener;
	}

	/**
	 * プロトコルを実行
	 * @return プロトコルの実行結果
	 */
	public Response Execute() {
		Response res = execute();
		if(res.mCode < 0) {
			// 失敗した場合はホスト名変更を試す
			res.mCode = mNas.getRedirectURL();
			if (res.mCode == 200) {
				// ホスト名の変更が成功
				res = execute();
			}
		}

		return res;
	}
	
	/**
	 * アップロードの実処理
	 * @return HTTPレスポンス結果
	 */
	private Response execute() {

		// Reset at the start so only a cancel during this upload turns its IOException into
		// success.
		mCancel = false;

		String strRpc = rpc;

		if (mProc != null) {
			strRpc += mProc;
		}

		if (mDstPath != null) {
			strRpc += mDstPath;
		}

		Log.v(TAG, strRpc);
		// Stays 0 when a protocol, encoding or non-cancel IO exception stops the request, so
		// callers get 0 for those failures.
		int responseCode = 0;
		HttpResponse res;
		File file = new File(mSrcFile);
		HttpClient httpClient = new DefaultHttpClient();
		mPost = new HttpPost(getURL(strRpc));
		String msg = "";

		Log.d(TAG, "[execute] mSrcFile=" + mSrcFile);
		Log.d(TAG, "[execute] mPost=" + mPost);
		Log.d(TAG, "[execute] strRpc="+strRpc);
		Log.d(TAG, "[execute] getURL(strRpc)=" + getURL(strRpc));

		try {

			// リクエストボディを設定
			CountingMultipartRequestEntity entity = new CountingMultipartRequestEntity();
			// The part is named "filename" and FileBody takes the file's own name as the uploaded
			// file name.
			entity.addPart("filename", new FileBody(file));
			entity.setListener(this);
			// A negative length means the size is unknown, and onProgress then reports nothing.
			mSize = entity.getContentLength();
			Log.d(TAG, "URL = " + getURL(strRpc));
			Log.d(TAG, "total size = " + mSize);
			
			// POSTメッセージ書き込み
			mPost.setEntity(entity);
			if(!mCookie.equals(""))
			{
				mPost.setHeader("Cookie", mCookie);
			}
			mPost.setHeader("User-Agent", mUserAgent);

			// HTTPサーバーからのレスポンスを受け取る
			res = httpClient.execute(mPost);
			StatusLine status = res.getStatusLine();
			responseCode = status.getStatusCode();
			Log.d(TAG, "code = " + status.getStatusCode());

			// レスポンスコードが200(正常)以外のときもbody文が返される場合があるので表示させておく
			HttpEntity resEntity = res.getEntity();

			// The body is read even for non-200 codes so that it reaches the log.
			if (resEntity != null) {
				InputStream is = resEntity.getContent(); 
				BufferedReader readerRes = new BufferedReader(new InputStreamReader(is));
				String strJson;
				String message = "";
					strJson = "";
				while((message = readerRes.readLine()) != null){
						strJson += message;
					}
					readerRes.close();
		        Log.d(TAG, strJson);
				// Only a 200 reply is inspected, and it must contain data.success; a missing key
				// throws JSONException and sets the code to 0.
				if (responseCode == 200) {
					try {
						// 正常
						// apiの返り値を解析する
						JSONObject json = super.wrapextJSON(strJson);
						json = json.getJSONObject("data");
						if (!json.getBoolean("success")) {
							// サーバ側でアップロードが失敗した
							responseCode = 403;
							msg = json.getString("msg");
						}
					} catch (JSONException e) {
						Log.w(TAG, "JSONException");
						e.printStackTrace();
						responseCode = 0;
					}
				}
		        						
		    }

			if (responseCode != 200) {
				Log.w(TAG, "Upload Error : response code = " + responseCode);
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException");
			e.printStackTrace();
		} catch (IOException e) {
			// Aborting the post makes the request throw an IOException; with mCancel set this
			// counts as 200, while other IO errors leave the code at 0.
			if (mCancel == true) {
				Log.d(TAG, "Upload Canceled");
				responseCode = 200;
				// キャンセルの時は200を返す
			} else {
				Log.e(TAG, "IOException");
				e.printStackTrace();
			}
		}

		// msg stays empty unless the server reported a failed upload.
		Response response = new Response(responseCode);
		response.mMessage = msg;
		return response;
	}

	@Override
	public void setCancel() {
		Log.e(TAG, "Upload shutdown");
		mCancel = true;
		// mPost is created in execute, so this must come after execute has started.
		mPost.abort();
	}

	@Override
	public void onProgress(long byte_size) {

		// Skips reporting when the total size is zero or unknown, which would break the division,
		// or when no listener is set.
		if (mSize <= 0 || mListener == null) {
			return;
		}

		// e.g. 2500000 of 10000000 bytes gives 25; the int cast truncates, so 99.9 percent reports
		// 99.
		int percent = (int) (100.0 * (double) byte_size / (double) mSize);

			mListener.onProgress(percent);
	}
	
}
