/*
 * Ends the session by POSTing a placeholder body to rpc + "/logout" through the base Execute,
 * which still sends the cookie if logged in, and then clears the shared cookie.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

public class BizProtocolLogout extends BizProtocol {
	private static String TAG = "BizProtocolLogout";

	public static synchronized BizProtocolLogout getInstance() {
		return new BizProtocolLogout();
	}

	protected BizProtocolLogout() {
		super();
		mProc = "/logout";
		mMethod = HTTP_POST;
	}

	public Response Execute() {
		Response res = null;

		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}

		Log.v(TAG, strRpc);
		String strPost = "dummy=0";

		Log.e(TAG, strPost);

		res = super.Execute(strRpc, strPost);
		// The cookie is cleared whatever the response was, failures included, so
		// setLoginState(true) stays ineffective until the next login.
		mCookie = "";

		return res;
	}
}
