/*
 * Asks the server to create a directory by POSTing a placeholder form body to rpc + "/mkdir"
 * followed by the directory path. The request goes through the base Execute, so it carries the
 * shared cookie while logged in and returns its Response.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

public class BizProtocolMkdir extends BizProtocol {
	private static String TAG = "BizProtocolMkdir";

	private String mDirPath;

	public static synchronized BizProtocolMkdir getInstance() {
		return new BizProtocolMkdir();
	}

	public BizProtocolMkdir() {
		super();
		mProc = "/mkdir";
		mMethod = HTTP_POST;
	}

	public void setDirPath(String path) {
		mDirPath = path;
	}

	public Response Execute() {
		Response res = null;

		// RPC選択
		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}
		// The path is appended as given, with no separator added. For example, "/docs" gives
		// "/rpc/mkdir/docs", while a null path leaves only "/rpc/mkdir".
		if (mDirPath != null) {
			strRpc += mDirPath;
		}

		// 処理ログ(デバッグ用)
		Log.v(TAG, strRpc);

		// PostData設定
		String strPost = "dummy=0";

		// 処理ログ(デバッグ用)
		Log.e(TAG, strPost);
		res = super.Execute(strRpc, strPost);

		return res;
	}

}
