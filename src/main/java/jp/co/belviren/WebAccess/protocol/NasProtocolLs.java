/*
 * Lists a NAS directory with a GET to rpc + "/ls" + the encoded path. Execute wraps execute with
 * the same single redirect retry the other commands use. On 200, the JSON body is parsed by the
 * base class's wrapextJSON and handed to Response.setLsResult. On any other status, the error body
 * is scanned for the word "session" to flag a session error, and exceptions become
 * SOCKET_EXCEPTION, IO_EXCEPTION or NAS_PROTOCOL_EXCEPTION codes.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;

import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccess.util.FileUtil;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class NasProtocolLs extends NasProtocol {
	
	public static synchronized NasProtocolLs getInstance() {
		return new NasProtocolLs();
	}
	/**
	 * mNas is assigned from a static method, so it is a static field shared by every protocol
	 * object; the Nas passed here is the one later redirect retries use.
	 */
	public static synchronized NasProtocolLs getInstance(Nas nas) {
		mNas = nas;
		return new NasProtocolLs();
	}
	private static String TAG = "NasProtocolLs";

	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
    public NasProtocolLs()
    {
    	mProc		= "/ls";
    	mMethod		= HTTP_GET;
    	mUrl		= null;
    	mPath		= null;
    }

	public void setPath(String path)
	{
		// Encoded once here; execute appends it to the URL unchanged.
		this.mPath = FileUtil.encodePath( path );
	}

	public Response Execute()
	{
		Response res = execute();
		
		// on failure, fetch the redirect URL and retry
		if(res.mCode < 0)
		{
			res.mCode = mNas.getRedirectURL();
			
			if(res.mCode == HttpStatus.SC_OK)
			{
				res = execute();
			}
		}
		return res;
	}
	
	private Response execute()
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
	    Response res;
	    try 
	    {
	      HttpURLConnection http = makeHttpConnection( getURL(strRpc) );
	      
	      http.setRequestMethod( "GET" );
	      if( !mCookie.equals("") )
	      {
	        http.setRequestProperty( "Cookie", mCookie );
	      }
	      
	      http.setRequestProperty("User-Agent", mUserAgent);
	      
	      // getResponseCode sends the request, so the cookie and agent headers must be set before
	      // this call.
	      res = new Response( http.getResponseCode() );
	      if( res.mCode == HttpURLConnection.HTTP_OK )
	      {
	          String			s			= "";
	          String			strJson		= "";
	          InputStream is = http.getInputStream();
	    	 
	    	  BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
	            
	            while( (s=br.readLine() ) != null ) 
	            {
	              strJson += s;
	            }
	            
	            Log.d(TAG, "[HttpURLConnection.HTTP_OK\ufffd\ufffd]strJson=" + strJson);
	            br.close();
	            JSONObject json = super.wrapextJSON(strJson);
	            
	            
	            // A null parse result leaves the Response holding only its status code.
	            if(json!=null) res.setLsResult(json);
	      } else {
	    	  String			s			= "";
	    	  String			messgae		= "";
	    	  InputStream is = http.getErrorStream();
	    	  // An error with an empty body has no error stream; its status is kept.
	    	  if( is == null )
	    	  {
	    		  return res;
	    	  }
	    	  BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
	    	  while( (s=br.readLine() ) != null )
	    	  {
	    		  messgae += s;
	    	  }
	    	  
	    	  // a session error is reported as code 0
	    	  if (messgae.toLowerCase().indexOf("session") >= 0){
	    		  res.mCode = SESSION_ERROR;
	    		  Log.e(TAG,"session error!!!");
	    	  }
	    	  br.close();
	      }
	    }catch( SocketException  e )
	    {
	    	e.printStackTrace();
	    	return new Response(SOCKET_EXCEPTION);
	    }catch( FileNotFoundException  e )
	    {
	        // for ProtectedFolder
	    	e.printStackTrace();
	      return new Response(IO_EXCEPTION);
	    }catch( Exception  e )
	     {
		   	e.printStackTrace();
		   	return new Response(NAS_PROTOCOL_EXCEPTION);
	     }

       return res;
	}
}
