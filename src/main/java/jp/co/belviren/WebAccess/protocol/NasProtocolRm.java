/*
 * Deletes a NAS item by POSTing a placeholder body to rpc + "/rm" + the encoded path, through the
 * base Execute(url, body).
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolRm extends NasProtocol {
	
	public static synchronized NasProtocolRm getInstance() {
		return new NasProtocolRm();
	}
	/**
	 * This field hides the inherited mPath, so setPath and Execute in this class read and write
	 * only this one.
	 */
	private String			mPath;
	private static String	TAG		= "NasProtocolRm";

	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
	public NasProtocolRm()
	{
		mProc = "/rm";
		mMethod = HTTP_POST;
	}

	public void setPath(String path)
	{
		mPath = FileUtil.encodePath( path );
		Log.d(TAG,"[setPath] mPath = "+mPath);
	}

	public Response Execute()
	{
		String		strRpc	= rpc;
		
		if(null != mProc)
		{
			strRpc += mProc;
		}
		if(null != mPath)
		{
			strRpc += mPath;
		}
		
		Log.v(TAG, strRpc);
		String strPost = "dummy=0";
		Log.d(TAG,strPost);

		return Execute(strRpc, strPost);
	}
}
