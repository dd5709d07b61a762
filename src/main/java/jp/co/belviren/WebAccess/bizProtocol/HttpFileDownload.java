/*
 * Downloads a URL with HTTP GET and streams the body into a local file, overwriting any existing
 * file. init applies the connection timeout and user agent to the client, and every later
 * fileDownload call uses that client. The return value is the HTTP status, or -1 when the request
 * or the copy fails.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpFileDownload  {
	/**
	 * Used for both stream buffers and the copy array, so each read moves at most 10240 bytes.
	 */
	private final int BUFFER_SIZE = 10240;

	/** ログ出力用のTAG */
	private static String TAG = "HttpFileDownload";

	/** HTTPクライアント */
	private HttpClient mHttpClient  = new DefaultHttpClient();
	/** HTTPリクエスト */
	private HttpGet mHttpGet = new HttpGet();
	/** HTTPレスポンス */
	private HttpResponse mHttpResponse = null;
	
	/**
	 * コンストラクタ
	 */
	public HttpFileDownload() {
	}

	/**
	 * ダウンロード初期化
	 *
	 * コネクションタイムアウト値を設定する。
	 *
	 * @param timeout
	 *            コネクションタイムアウト値
	 */
	public void init(int timeout, String userAgent) {
		mHttpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(timeout));
		mHttpClient.getParams().setParameter(HttpProtocolParams.USER_AGENT, userAgent);
	}
	
	/**
	 * ファイルダウンロード
	 *
	 * @param downloadUrl
	 *            ダウンロードURL
	 * @param savePath
	 *            保存するパス
	 * 
	 * @return ステータスコード
	 */
	public int fileDownload(String downloadUrl, String savePath) {
		// Stays -1 if the request never returns a status or any step throws. Otherwise it is the
		// HTTP status, and the file is written only for 200.
		int status = -1;
		BufferedInputStream bufs = null;
		BufferedOutputStream bufo = null;
		try {
			// URL設定
			mHttpGet.setURI(new URI(downloadUrl));

			// HTTP GET
			mHttpResponse = mHttpClient.execute(mHttpGet);
			
			status = mHttpResponse.getStatusLine().getStatusCode();
			
			if (status == HttpStatus.SC_OK) {
				Log.i(TAG, "HttpStatus : OK");
				
				File outputFile = new File(savePath);
				InputStream inputStream = mHttpResponse.getEntity().getContent();

				// Missing parent directories are created. A save path without a parent makes
				// getParentFile return null, which ends in the catch and a -1 result.
				if (!outputFile.getParentFile().exists()) {
					outputFile.getParentFile().mkdirs();
				}
				
				bufs = new BufferedInputStream(inputStream, BUFFER_SIZE);
				// Passing false opens the file for overwrite rather than append.
				bufo =
					new BufferedOutputStream(new FileOutputStream(outputFile, false), BUFFER_SIZE);
				
				byte buffer[] = new byte[BUFFER_SIZE];
			    int size     = 0;
			    for (;;) {
			        // ファイル一部読み込み バッファーに格納
			        size = bufs.read(buffer);
			        // ファイルの最後に達すると(-1)返り終了

			        if (size == -1) {
			            break;
			        }
			        bufo.write(buffer, 0, size);
			    }
			    bufo.flush();
			    bufo.close();
			    bufs.close();
			}
			else if (status == HttpStatus.SC_NOT_FOUND) {
				Log.i(TAG, "HttpStatus : File not found");
			}
			else if (status == HttpStatus.SC_REQUEST_TIMEOUT) {
				Log.i(TAG, "HttpStatus : request timeout");
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			status = -1;
			// Streams left open by a failure partway through a 200 are closed here.
			try {
				if (bufo != null) bufo.close();
			} catch (Exception closeError) {
			}
			try {
				if (bufs != null) bufs.close();
			} catch (Exception closeError) {
			}
		}
		
		return status;
	}
}
