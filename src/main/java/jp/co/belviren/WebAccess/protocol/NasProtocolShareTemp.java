/*
 * Shares a directory by POSTing to rpc + "/share" + encoded path with a TTL fixed at one day,
 * 86400 seconds, set in the constructor. When setRedirect(true) was called and the post returns
 * 200, the returned message is passed to NasProtocol.getInstance().getRedirectURL and that
 * response is returned in place of the share response.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolShareTemp extends NasProtocol {
	private static String TAG = "NasProtocolAxs";

	private String mDirPath;
	private int mTtl;
	private boolean mRedirect;

	public static synchronized NasProtocolShareTemp getInstance() {
		return new NasProtocolShareTemp();
	}

	@Deprecated
	public NasProtocolShareTemp() {
		mProc = "/share";
		mMethod = HTTP_POST;
		setTtlFromDays(1);
		mRedirect = false;
	}

	public void setRedirect(Boolean redirectFlg) {
		mRedirect = redirectFlg;
	}

	public void setDirPath(String path) {
		mDirPath = FileUtil.encodePath(path);
	}

	private void setTtlFromDays(int days) {
		mTtl = days * 60 * 60 * 24;
		Log.e("TTL", Integer.toString(mTtl));
	}

	public Response Execute() {
		String strRpc = rpc;
		if (mProc != null) {
			strRpc += mProc;
		}
		if (mDirPath != null) {
			strRpc += mDirPath;
		}
		Log.v(TAG, strRpc);
		String strPost="ttl=";
		strPost+=Integer.toString(mTtl);
		Log.e(TAG,strPost);

		Response response = Execute(strRpc, strPost);

		// The redirect lookup runs only after a 200; any other code returns the share response
		// unchanged.
		if(mRedirect && response.mCode==200) {
			response = NasProtocol.getInstance().getRedirectURL(response.mMessage);
			if (response.mCode == 200) {
				response.mMessage =  response.mMessage;
			}
		}

		return response;
	}

}
