/*
 * Fetches a thumbnail image for one server path with the Apache HttpClient and decodes it into a
 * Drawable. A caller sets the encoded path with setPath and an optional size, then calls Execute.
 * execute builds rpc + "/thumbnail" + path + "?size=...", sends a GET with the cookie and user
 * agent, and decodes the body when the status is below 400. Execute retries once when the first
 * attempt gives a negative code and mNas.getRedirectURL() returns 200. The inner Response class
 * carries a Drawable and is the type both methods return.
 */
package jp.co.belviren.WebAccess.protocol;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import jp.co.belviren.WebAccess.util.FileUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;

/**
 * サムネイルを取得するプロトコルの実装
 */
public class NasProtocolThumbnail extends NasProtocol {
	String mSize;

	/**
	 * サムネイル取得プロトコルのレスポンス
	 */
	public class Response {
		/**
		 * @param code レスポンスコード
		 */
		public Response(int code) {
			// A new response has an empty message and no image; only a status below 400 sets
			// mThumbnail.
			mCode = code;
			mMessage = "";
			mThumbnail = null;
		}
		/** HTTPレスポンスコード */
		public int mCode;
		/** HTTPレスポンスメッセージ */
		public String mMessage;
		/** サムネイル */
		public Drawable mThumbnail;
	}

	/**
	 * オブジェクトのインスタンス取得
	 * @return オブジェクト
	 */
	public static synchronized NasProtocolThumbnail getInstance() {
		return new NasProtocolThumbnail();
	}

	/**
	 * コンストラクタ
	 * @deprecated <code>getInstance()</code>より取得
	 */
	@Deprecated
	public NasProtocolThumbnail() {
		mProc = "/thumbnail";
		mUrl = null;

		// パラメータ用初期化
		mPath = null;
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
		// Only a negative code triggers the host-name switch; a positive HTTP error such as 404 is
		// returned as is.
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

	private Response execute(){
		Response response;
		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}
		if (mPath != null) {
			strRpc += mPath;
		}
		if(mSize != null) {
			// e.g. path "/docs/a.jpg" and size "120" give rpc + "/thumbnail/docs/a.jpg?size=120".
			strRpc += "?size=" + mSize;
		}

		HttpClient mClient = null;
		try {

			
			HttpGet mGetMethod = new HttpGet();
			mClient = initHttpClient();
			// HTTPメソッド名,URIほか
			mGetMethod.setURI(new URI(getURL(strRpc)));
			if(!mCookie.equals(""))
			{
				mGetMethod.setHeader("Cookie", mCookie);
			}
			mGetMethod.setHeader("User-Agent", mUserAgent);

			
			// HTTPのリクエスト
			HttpResponse resp = null;
			try {
				resp = mClient.execute(mGetMethod);
			} catch (HttpHostConnectException e) {
				// 接続できない場合はホスト名の切り替えを試す
				mClient.getConnectionManager().shutdown();
				// A refused connection switches the host name; on 200 the public Execute runs
				// again and may itself retry once more.
				response = new Response(mNas.getRedirectURL());
				if (response.mCode == 200) {
					// ホスト名の変更が成功
					response = Execute();
				}
				return response;
			}

			// ステータスコードの取得
			int code = resp.getStatusLine().getStatusCode();
			response = new Response(code);

			// Any status below 400 is decoded; BitmapFactory.decodeStream returns null for data it
			// cannot decode, leaving a Drawable with no bitmap.
			if (response.mCode < 400) {
				// HTTPレスポンスがエラーではない場合
				response.mThumbnail = new BitmapDrawable(BitmapFactory.decodeStream(resp.getEntity().getContent()));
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
		} finally {
			// The finally block shuts the client down on every path, after the image stream has
			// been read.
			if (mClient != null) {
				mClient.getConnectionManager().shutdown();
			}
		}

		return response;
	}
	
}
