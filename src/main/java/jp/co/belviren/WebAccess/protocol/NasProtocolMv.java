/*
 * Moves or renames a NAS item by POSTing the encoded source and destination paths as the src and
 * dst fields to rpc + "/mv" through the base Execute(url, body).
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolMv extends NasProtocol {

	public static synchronized NasProtocolMv getInstance() {
		return new NasProtocolMv();
	}
	private static String TAG = "NasProtocolMv";
	private String mSrc;
	private String mDst;

	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
	public NasProtocolMv()
	{
		mProc		= "/mv";
		mMethod		= HTTP_POST;
		mSrc		= "";
		// The empty defaults give a body of "src=&dst=" when a setter is skipped.
		mDst		= "";
	}

	public void setSrc(String src)
	{
		// Encoded with FileUtil.encodePath and placed into the body as is, with no further form
		// encoding.
		mSrc		= FileUtil.encodePath( src );
		Log.d(TAG,"[setSrc] mSrc = "+mSrc);
	}

	public void setDst(String dst)
	{
		mDst		= FileUtil.encodePath( dst );
		Log.d(TAG,"[setDst] mDst = "+mDst);
	}

	public Response Execute()
	{
		String			strRpc		= rpc;

		if(null != mProc)
		{
			strRpc += mProc;
		}

		Log.v( TAG, strRpc );

		String strPost = 
			"src="	+ mSrc	+
			"&dst="	+ mDst	;
		Log.d(TAG, strPost);

		return Execute(strRpc, strPost);
	}
}
