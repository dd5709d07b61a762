/*
 * Downloads from the NAS with a GET to /rpc/axs followed by the encoded remote path, optionally
 * writing the body to a local file. The Set-Cookie value of a successful reply is stored in the
 * shared cookie, which NasProtocol.execute sends on later requests. Execute retries once through
 * the Nas redirect lookup, as the base class does for POST requests.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;

import jp.co.belviren.WebAccess.util.FileUtil;

public class NasProtocolAxs extends NasProtocol
{
    private static String TAG = "NasProtocolAxs";

    private static final int BUFFER_SIZE = 10240;

    private String mRemotePath = "";
    private String mLocalPath = "";
    
    @Deprecated
    public NasProtocolAxs()
    {
        mProc = "/axs";
        mMethod = HTTP_GET;
        mUrl = null;
        
        // Stays null until setPath, in which case the URL ends at /rpc/axs.
        mRemotePath = null;
    }

    public synchronized static NasProtocolAxs getInstance()
    {
        return new NasProtocolAxs();
    }
    
    /**
     * The path is stored after FileUtil.encodePath and is appended to the URL as it is.
     */
    public void setPath(String path)
    {
        Log.d(TAG, "setPath : path = " + path);
        mRemotePath = FileUtil.encodePath(path);
    }
    
    public void setLocalPath(String path)
    {
        Log.d(TAG, "setLocalPath : path = " + path);
        mLocalPath = path;
    }
    
    public Response Execute()
    {
        Response res = execute( );
        if ( res.mCode < 0 ) {
            res.mCode = mNas.getRedirectURL();
            if (res.mCode == 200) {
                res = execute( );
            }
        }
        return res;
    }
    

    /**
     * Returns the HTTP status, SESSION_ERROR when an error body mentions a session, or a negative
     * code on an exception; a cancelled download still returns 200.
     */
    private Response execute( )
    {
        String strRpc = rpc;

        if( mProc != null )
        {
            strRpc += mProc;
        }
        if( mRemotePath != null )
        {
            strRpc += mRemotePath;
        }
        
        Log.v(TAG, "getURL(strRpc)="+getURL(strRpc));
        
        Response res = null;
        try {
            HttpURLConnection http = makeHttpConnection(getURL(strRpc));
            
            http.setRequestMethod("GET");

            // Add sending header information
            http.setRequestProperty("User-Agent", mUserAgent);
            
            res= new Response(http.getResponseCode());
            if( res.mCode != HttpURLConnection.HTTP_OK )
            {
                InputStream in = http.getErrorStream();
                // An error with an empty body has no error stream; its status is kept.
                if (in == null) {
                    return res;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String rsv;
                String messgae = "";
                while ((rsv = br.readLine()) != null) {
                    messgae += rsv;
                }
                if (messgae.toLowerCase().indexOf("session") >= 0) {
                    res.mCode = SESSION_ERROR;
                    Log.e(TAG, "session error!!!");
                }
                br.close( );
                return res;
            }
            
            // Cookie抽出
            String cof = http.getHeaderField("set-cookie");
            Log.d(TAG, "set-cookie = " + cof);
            if (cof != null) {
                // Keeps only the part before the first ';', e.g. "sid=abc; path=/" becomes
                // "sid=abc"; a value without ';' is kept whole.
                int end = cof.indexOf(";");
                mCookie = end >= 0 ? cof.substring(0, end) : cof;
                Log.d(TAG, "Shared Link Cookie = " + mCookie);
            }

            // With no local path the body is not read, so the call only fetches the status and the
            // cookie.
            if(mLocalPath.equals("")==false) {
                // ここから収受
                InputStream is = http.getInputStream();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(mLocalPath), BUFFER_SIZE);
                
                byte[] buf = new byte[BUFFER_SIZE];
                int size;
                
                while ((size = is.read(buf)) > 0) {
                    // The flag is checked after each read, so cancelling stops within one
                    // 10240-byte chunk and leaves a partial file, which is still flushed and
                    // closed.
                    if( mCancel == true ) {
                        Log.d( TAG, "Download canceld" );
                        break;
                    }
                    os.write(buf, 0, size); //Java にはchar型ではなくByte型で書き込む
                }
                os.flush();
                
                is.close();
                os.close();
                
            }
        } catch (SocketException e) {
            e.printStackTrace( );
            res = new Response(SOCKET_EXCEPTION);
        } catch (FileNotFoundException e) {
            // Raised when the local file cannot be opened; other I/O errors besides
            // SocketException reach the generic handler and give NAS_PROTOCOL_EXCEPTION.
            e.printStackTrace( );
            res = new Response(IO_EXCEPTION);
        } catch (Exception e) {
            e.printStackTrace( );
            res = new Response(NAS_PROTOCOL_EXCEPTION);
        }
        
        return res;
    }
}
