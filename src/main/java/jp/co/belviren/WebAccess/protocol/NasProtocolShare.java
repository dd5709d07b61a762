/*
 * Shares one directory by POSTing "ttl=<seconds>" to rpc + "/share" + encoded path through the
 * inherited Execute(String, String). The TTL starts at 0 until setTtlFromDays is called.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolShare extends NasProtocol {
	private static String TAG = "NasProtocolShare";

	private int mTtl;
	private String mDirPath;

	public static synchronized NasProtocolShare getInstance() {
		return new NasProtocolShare();
	}

	@Deprecated
	public NasProtocolShare() {
		mProc = "/share";
		mMethod = HTTP_POST;
		mTtl = 0;
	}

	public void setDirPath(String path) {
		mDirPath = FileUtil.encodePath(path);
	}

	public void setTtlFromDays(int days) {
		// Days become seconds: 7 gives 7 * 86400 = 604800; int arithmetic overflows past 24855
		// days.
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
		return Execute(strRpc,strPost);

	}

}
