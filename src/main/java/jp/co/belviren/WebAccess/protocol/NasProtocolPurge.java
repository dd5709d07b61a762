/*
 * Sends a POST with a placeholder body to rpc + "/purge" + the encoded path, through the base
 * Execute(url, body).
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolPurge extends NasProtocol {

	public static synchronized NasProtocolPurge getInstance() {
		return new NasProtocolPurge();
	}
	private static String TAG = "NasProtocolPurge";

	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
	public NasProtocolPurge()
	{
		mProc		= "/purge";
		mMethod		= HTTP_POST;
	}

	public void setPath(String path)
	{
		// This is the inherited mPath field; while it is null the URL stays at /purge.
		mPath = FileUtil.encodePath( path );
	}

	public Response Execute()
	{
		String			strRpc		= rpc;

		if(null != mProc)
		{
			strRpc += mProc;
		}

		if(null != mPath)
		{
			strRpc += mPath;
		}

		Log.v( TAG, strRpc );

		String strPost = 
			"dummy=0"	;

		return Execute(strRpc, strPost);
	}
}
