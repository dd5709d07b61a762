/*
 * Asks the NAS to copy a file by posting src and dst fields to /rpc/cp. Both paths pass through
 * FileUtil.encodePath when set, and each defaults to an empty string.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolCp extends NasProtocol
{
    private static String TAG = "NasProtocolCp";
	
    // copy source and destination
    private String mSrc;
    private String mDst;

    public synchronized static NasProtocolCp getInstance()
    {
        return new NasProtocolCp() ;
    }
    
    @Deprecated
    public NasProtocolCp(){
        mProc = "/cp";
        mMethod = HTTP_POST;
        mSrc = "";
        mDst = "";
    }

    public void setSrc(String src){
        mSrc = FileUtil.encodePath(src);
    }
    
    public void setDst(String dst){
        mDst = FileUtil.encodePath(dst);
    }
    
    public Response Execute()
    {
        String strRpc = rpc;

        if( mProc != null )
        {
            strRpc += mProc;
        }
        Log.v(TAG, "[strRpc]"+strRpc);
        // For example, setSrc and setDst values that encode to "a" and "b" give the body
        // "src=a&dst=b", which is sent through the inherited, retrying Execute.
        String strPost = "src=" + mSrc + "&dst=" + mDst;

        Log.d(TAG, "[strPost]"+strPost);
        
        return Execute( strRpc, strPost );
    }
    
}
