/*
 * Creates a NAS directory by POSTing a placeholder body to rpc + "/mkdir" + the encoded directory
 * path, through the base class's Execute(url, body).
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolMkdir extends NasProtocol {
	
	public static synchronized NasProtocolMkdir getInstance() {
		return new NasProtocolMkdir();
	}
	private static String TAG = "NasProtocolMkdir";
	private String mDirPath;

	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
    public NasProtocolMkdir()
    {
    	mProc		= "/mkdir";
    	mMethod		= HTTP_POST;
    }

	public void setDirPath(String path)
	{
		// Stored already encoded; if this is never called, the request goes to /mkdir with no path
		// appended.
		mDirPath	= FileUtil.encodePath( path );
	}
	
	public Response Execute()
	{
		String			strRpc		= rpc;
	    
	    if(null != mProc)
	    {
	      strRpc += mProc;
	    }
	    
	    if(null != mDirPath)
	    {
	      strRpc += mDirPath;
	    }
	    
	    Log.v( TAG, strRpc );
	    
	    String strPost = 
	      "dummy=0"	;
	    Log.e(TAG, strPost);
	    
	    return Execute(strRpc, strPost);
	}

}
