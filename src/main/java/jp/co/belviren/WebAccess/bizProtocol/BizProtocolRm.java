/*
 * Asks the server to remove the entry at a path by POSTing a placeholder form body to rpc + "/rm"
 * followed by that path. The request goes through the base Execute and its shared session cookie.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

public class BizProtocolRm extends BizProtocol{
	private static String TAG = "BizProtocolRm";

	/**
	 * Hides the inherited mPath, so setPath here changes only this field and the base mPath stays
	 * null.
	 */
	private String mPath;

	public static synchronized BizProtocolRm getInstance() {
		return new BizProtocolRm();
	}

	public BizProtocolRm() {
		super();
		mProc = "/rm";
		mMethod = HTTP_POST;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public Response Execute() {
		Response res = null;

		// RPC選択
		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}
		// Appended as given without a separator. For example, "/old.txt" gives "/rpc/rm/old.txt".
		if (mPath != null) {
			strRpc += mPath;
		}
		// 処理ログ(デバッグ用)
		Log.v(TAG, strRpc);

		// PostData設定
		String strPost = "dummy=0";

		// 処理ログ(デバッグ用)
		Log.d(TAG, strPost);
		res = super.Execute(strRpc, strPost);

		return res;
	}
}
