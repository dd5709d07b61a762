/*
 * Ends the NAS session by POSTing a placeholder body to rpc + "/logout" through the base class's
 * Execute(url, body), then calls clearCookie whatever the response code.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

public class NasProtocolLogout extends NasProtocol {
	
	public static synchronized NasProtocolLogout getInstance() {
		return new NasProtocolLogout();
	}
	private static String TAG = "NasProtocolLogout";

	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
    public NasProtocolLogout()
    {
    	mProc		= "/logout";
    	mMethod		= HTTP_POST;
    }

	public Response Execute()
	{
		String			strRpc		= rpc;
	    
	    if(null != mProc)
	    {
	      strRpc += mProc;
	    }
	    Log.v( TAG, strRpc );
	    
	    // A placeholder field so the POST has a non-empty form body.
	    String strPost = 
	      "dummy=0"	;
	    Log.e(TAG, strPost);
	    
	    Response res = Execute(strRpc, strPost);
	    
	    clearCookie();
	    
	    return res;
	}
}
