/*
 * Logs in to the NAS by POSTing a form-encoded user and password to rpc + "/login", then parses
 * the JSON reply. Execute runs execute once and, on a negative code, retries only after a redirect
 * lookup through the Nas object returns 200. On HTTP 200, execute stores the Set-Cookie value in
 * the shared mCookie field, which the download and listing requests send as their Cookie header.
 * It then builds a Response from the wrapextJSON result, and that Response extracts settings for
 * ".txt" and ".jpg" into FileTypeConfig entries.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class NasProtocolLogin extends NasProtocol {
	
	/**
	 * Returns a fresh instance on every call.
	 */
	public static synchronized NasProtocolLogin getInstance() {
		return new NasProtocolLogin();
	}
	
	private String mUser;
	private String mPassword;
	private static String TAG = "NasProtocolLogin";

	/*-------------------------------------------------
	 * Responce class - Login
	 *-------------------------------------------------*/
    public class Response
    {
    	/**
    	 * Holds the HTTP status or a negative error constant; Execute may overwrite it with the
    	 * result of the redirect lookup.
    	 */
    	private int		mCode;
    	private String	mLang;
    	private String	mName;
    	/**
    	 * Filled only by the JSON constructor, so it is empty for a failed login.
    	 */
    	private ArrayList<FileTypeConfig> mFileConfig = new ArrayList<FileTypeConfig>();
    	
        public int getCode()
        {
            return mCode;
        }
        public String getLang()
        {
            return mLang;
        }
        public String getName()
        {
            return mName;
        }
        public ArrayList<FileTypeConfig> getFileConfig(){
        	return mFileConfig;
        }

        public Response(int code)
        {
        	mCode		= code;
        }

        /**
         * A missing "data" or "ext_config" object throws JSONException out of this constructor,
         * and execute's generic catch turns it into NAS_PROTOCOL_EXCEPTION. A missing extension
         * block, or a missing key inside one, only skips that extension. Example: an ext_config
         * holding only ".jpg" yields a one-entry list.
         */
        public Response(int code, JSONObject json) throws JSONException
        {
            mCode		= code;
            JSONObject config = json.getJSONObject("data").getJSONObject("ext_config");
            try {
                JSONObject jsonTxt = config.getJSONObject(".txt");
                FileTypeConfig configTxt = new FileTypeConfig(".txt",
                		jsonTxt.getString("description"), jsonTxt.getString("mime_type"),
                		jsonTxt.getString("icon_S"), jsonTxt.getString("icon_M"),
                		jsonTxt.getString("icon_L"), jsonTxt.getString("icon_LL"),
                		jsonTxt.getString("open"));
                mFileConfig.add(configTxt);
                
            } catch (JSONException e){
            	Log.i(TAG, "Response data dosen't include \".txt\"");
            }
            
            try{
                JSONObject jsonJpg = config.getJSONObject(".jpg");
                FileTypeConfig configJpg = new FileTypeConfig(".jpg", 
                		jsonJpg.getString("description"), jsonJpg.getString("mime_type"),
                		jsonJpg.getString("icon_S"), jsonJpg.getString("icon_M"),
                		jsonJpg.getString("icon_L"), jsonJpg.getString("icon_LL"),
                		jsonJpg.getString("open"));
                mFileConfig.add(configJpg);
            }catch (JSONException e){
            	Log.i(TAG, "Response data dosen't include \".jpg\"");
            }
        }
        
        /**
         * Display and handling settings for one file extension, copied as strings from the login
         * reply.
         */
        public class FileTypeConfig {
        	private String mFileType;
        	private String mDescription;
        	private String mMimeType;
        	private String mIconS;
        	private String mIconM;
        	private String mIconL;
        	private String mIconLL;
        	private String mOpen;
        	
        	public FileTypeConfig(String file_type, String description, String mime_type,
        			String icon_s, String icon_m, String icon_l, String icon_ll, String open){
        		mFileType = file_type;
        		mDescription = description;
        		mMimeType = mime_type;
        		mIconS = icon_s;
        		mIconM = icon_m;
        		mIconL = icon_l;
        		mIconLL = icon_ll;
        		mOpen = open;
        	}
        	
        	public String getFileType(){
        		return mFileType;
        	}
        	public String getDescription(){
        		return mDescription;
        	}
        	public String getMimeType(){
        		return mMimeType;
        	}
        	public String getIconS(){
        		return mIconS;
        	}
        	public String getIconM(){
        		return mIconM;
        	}        	
        	public String getIconL(){
        		return mIconL;
        	}
        	public String getIconLL(){
        		return mIconLL;
        	}
        	public String getOpen(){
        		return mOpen;
        	}
        }
    }
    
  
	
	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
    public NasProtocolLogin()
    {
    	mProc		= "/login";
    	mMethod		= HTTP_POST;
    	// Empty strings rather than null, so the body is "user=&password=" when the setters are
    	// not called.
    	mUser		= "";
    	mPassword	= "";
    }

	public void setUser(String user)
	{
		mUser		= user;
	}
	
	public void setPassword(String pass)
	{
		mPassword	= pass;
	}
	
	/**
	 * Example: a timeout gives a negative code; getRedirectURL runs, and a second login happens
	 * only when it returns 200.
	 */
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
	
	// form-encodes a POST parameter value
	private static String encodeParam(String value)
	{
		try {
			// String.valueOf turns null into the text "null" instead of throwing. Example: "a b&c"
			// becomes "a+b%26c", so an "&" inside a value cannot split the fields.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch is not reached in practice.
			return String.valueOf(value);
		}
	}
	
	private  Response execute(){
        Response res = null;
		String			strRpc		= rpc;
	    
	    if(null != mProc)
	    {
	      strRpc += mProc;
	    }
	    Log.v( TAG, strRpc );
	    
	    String strPost = 
	      "user="		+ encodeParam(mUser)		+
	      "&password="	+ encodeParam(mPassword)	;
	    
	    try 
	    {
	      HttpURLConnection http = makeHttpConnection( getURL(strRpc) );
	      
	      http.setDoOutput( true );
	      http.setRequestMethod( HTTP_POST );
	      http.setRequestProperty( "Host", new URL( getURL(strRpc) ).getHost() );
	      http.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
	      // The length in chars equals the length in bytes because URL-encoded text is pure ASCII.
	      http.setRequestProperty( "Content-Length", String.valueOf( strPost.length() ) );
	      http.setRequestProperty("User-Agent", mUserAgent);
	      
	      // The writer is closed before getResponseCode so that the whole body is sent with the
	      // request.
	      OutputStreamWriter osw = new OutputStreamWriter( http.getOutputStream() );
	      osw.write( strPost );
	      osw.close();
	      
	      int code = http.getResponseCode();
	      if( code == HttpURLConnection.HTTP_OK )
	      {
	          String s = "";
	          String strJson = "";
	          // getHeaderField returns null when the server sends no Set-Cookie header; no Cookie
	          // header is then sent.
	          mCookie = http.getHeaderField( "set-cookie" );
	          if( mCookie == null )
	          {
	        	  mCookie = "";
	          }
	          InputStream	is	= http.getInputStream();
	          BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
	            
	            while( (s=br.readLine() ) != null ) 
	            {
	              strJson += s;
	            }
	            br.close();
	            // The parsed object feeds the Response constructor, which reads data.ext_config
	            // from it.
	            JSONObject json = super.wrapextJSON(strJson);
	            Log.d(TAG, "json to String = " + json.toString());

	            return new Response(code, json);
	        }else{
	        	Log.d(TAG, "login error : code = " + code);
	        	// On a non-200 status only the code is returned, and mCookie is left as it was.
	        	res = new Response(code);
	        }
	      
	      
	    }catch( SocketTimeoutException e ){
	    	e.printStackTrace();
	    	res = new Response(SOCKET_EXCEPTION);
	    }catch( SocketException e ){
	    	e.printStackTrace();
	    	res = new Response(SOCKET_EXCEPTION);
	    }catch( IOException e ){
	    	e.printStackTrace();
	    	res = new Response(IO_EXCEPTION);
	    }catch( Exception e ){
	    	e.printStackTrace();
	    	// JSON errors, including a missing ext_config, land in this final catch.
	    	res = new Response(NAS_PROTOCOL_EXCEPTION);
	    }
		return res;
	}

}
