/*
 * Downloads a thumbnail for one server path and writes its bytes to the local file named by
 * setTempName. execute builds rpc + "/thumbnail" + encoded path + an optional "?size=", sends a
 * GET with the cookie and user agent through getHttpClient, and copies the body in 10 KB chunks
 * when the status is below 400. Execute retries once when execute returns a negative code and
 * mNas.getRedirectURL() returns 200. The inherited mCancel flag is reset at the start of each
 * execute and stops the copy between chunks. The result is the inherited Response with the HTTP
 * status or an exception code.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import jp.co.belviren.WebAccess.util.FileUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * サムネイルファイルダウンロードクラス
 */
public class NasProtocolThumbsDownload extends NasProtocol {
	private static String TAG = "NasProtocolThumbnailDownload";

	/**
	 * 10 * 1024 = 10240 bytes, used both as the read buffer and as the output stream's buffer.
	 */
	private static int BUFFER_SIZE = 10 * 1024;
	private String mSize;

	private String mTempName;

	/**
	 * オブジェクトのインスタンス取得
	 * @return オブジェクト
	 */
	public static synchronized NasProtocolThumbsDownload getInstance() {
		return new NasProtocolThumbsDownload();
	}

	/**
	 * コンストラクタ
	 * @deprecated <code>getInstance()</code>より取得
	 */
	@Deprecated
	public NasProtocolThumbsDownload() {
		mProc = "/thumbnail";
		mUrl = null;

		// パラメータ用初期化
		mPath = null;
		mTempName = null;
		mSize = null;
	}

	/**
	 * サムネイル取得対象ファイルを設定
	 * @param path サムネイル取得対象ファイルのWebStorageサーバ上ディレクトリパス
	 */
	public void setPath(String path) {
		mPath = FileUtil.encodePath(path);
	}

	/**
	 * ダウンロード後のファイルを保存するパスを設定
	 * @param name ダウンロード後のファイルを保存するパス
	 */
	public void setTempName(String name) {
		mTempName = name;
	}

	/**
	 * サムネイルサイズを設定
	 * @param size サムネイルサイズ
	 */
	public void setSize(String size) {
		mSize = size;
	}

	/**
	 * プロトコルを実行
	 * @return プロトコルの実行結果
	 */
	public Response Execute() {
		Response res = execute();
		// A negative code means an exception in execute; HTTP error statuses are positive and are
		// not retried.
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
	 * ダウンロードの実処理
	 * @return HTTPレスポンス結果
	 */
	public Response execute(){
		// Reset here so that a cancel from an earlier run does not stop this one; a cancel only
		// counts after this line.
		mCancel = false;

		Response response;
		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}
		if (mPath != null) {
			strRpc += mPath;
		}
		if(mSize != null) {
			strRpc += "?size=" + mSize;
		}
		Log.v(TAG, strRpc);

		try {
			HttpGet mGetMethod = new HttpGet();
			HttpClient mClient = getHttpClient();
			// HTTPメソッド名,URIほか
			mGetMethod.setURI(new URI(getURL(strRpc)));
			if(!mCookie.equals(""))
			{
				mGetMethod.setHeader("Cookie", mCookie);
			}
			mGetMethod.setHeader("User-Agent", mUserAgent);

			// HTTPのリクエスト
			HttpResponse resp = mClient.execute(mGetMethod);

			// ステータスコードの取得
			int code = resp.getStatusLine().getStatusCode();
			response = new Response(code);
			// mTempName must be set by now: a null name makes FileOutputStream throw, which ends
			// as NAS_PROTOCOL_EXCEPTION.
			if (response.mCode < 400) {
				// HTTPレスポンスがエラーではない場合
				InputStream is = resp.getEntity().getContent();
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(mTempName), BUFFER_SIZE);
				int size;
				byte[] buf = new byte[BUFFER_SIZE];
				// read
				while((size = is.read(buf)) > 0) { // read data
					// The flag is checked after each read, so a cancel keeps the bytes written so
					// far and the response still carries the HTTP status.
					if (mCancel == true) {
						Log.d(TAG, "Download canceld");
						break;
					}
					os.write(buf, 0, size); // write data
				}
				// Flushing before close writes out up to 10240 buffered bytes still held by the
				// output stream.
				os.flush(); // flush remain data
				is.close();
				os.close();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			response = new Response(SOCKET_EXCEPTION);
		} catch (SocketException e) {
			e.printStackTrace();
			response = new Response(SOCKET_EXCEPTION);
		} catch (IOException e) {
			e.printStackTrace();
			response = new Response(IO_EXCEPTION);
		} catch (Exception e) {
			e.printStackTrace();
			response = new Response(NAS_PROTOCOL_EXCEPTION);
		}

		return response;
	}
	
}
