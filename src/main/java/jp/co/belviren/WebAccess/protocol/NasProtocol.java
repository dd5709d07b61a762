/*
 * Sends RPC requests to a NAS over HttpURLConnection and turns each reply into a Response holding
 * the HTTP status or a negative error code, plus the body text. Subclasses set mProc and their
 * request fields, then call Execute. Execute runs execute once and, on a negative code, asks the
 * shared Nas for its redirect URL, retrying once when that returns 200. The Nas, the session
 * cookie and the user agent are static, so setNas must run before any request and every instance
 * shares one cookie. Listings are parsed by wrapping the body with wrapextJSON and passing the
 * result to Response.setLsResult.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.belviren.WebAccess.nas.Nas;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NasProtocol {
    /**
     * Result of one request: mCode is the HTTP status, SESSION_ERROR or a negative error code, and
     * mMessage is the body with its lines joined without separators. As an inner class it needs an
     * enclosing NasProtocol, which getDummyResponse supplies.
     */
    public class Response
    {
        public int mCode;
        public String mMessage;
        private ArrayList<FileInfo> mFileArray = new ArrayList<FileInfo>();
        
        public Response(int code)
        {
            mCode = code;
            mMessage = "";
        }
        
        /**
         * Expects an object with a "data" array of entries, the shape wrapextJSON produces; a
         * missing key or field throws JSONException. Entries are appended to the existing list, so
         * a second call keeps the earlier entries and re-sorts them all together.
         */
        public void setLsResult(JSONObject json)
                throws org.json.JSONException
        {
            JSONArray arr = json.getJSONArray("data");
            
            for ( int cnt=0; cnt<arr.length(); ++cnt ) {
                JSONObject jso_in = arr.getJSONObject(cnt);
                FileInfo fi = new FileInfo(
                        jso_in.getString("name"),
                        jso_in.getString("path"),
                        jso_in.getBoolean("directory"),
                        jso_in.getBoolean("writable"),
                        jso_in.getLong("size"),
                        jso_in.getInt("atime"),
                        jso_in.getInt("mtime"),
                        jso_in.getInt("ctime")
                        );
                
                // hidden entries are skipped
                if (fi.getName().charAt(0) != '.') {
                    mFileArray.add(fi);
                }
            }
            
            // directories first, then by name
            Collections.sort(mFileArray, new Comparator<FileInfo>() {
                public int compare(FileInfo fi1, FileInfo fi2) {
                    // Comparing fi2 to fi1 reverses Boolean order (false before true), so
                    // directories sort first; ties fall back to case-sensitive String order, e.g.
                    // "B" before "a".
                    int isDir = fi2.isDirectory().compareTo(fi1.isDirectory());
                    if (isDir == 0) {
                        return fi1.getName().compareTo(fi2.getName());
                    }
                    return isDir;
                }
            });
        }
        
        public ArrayList<FileInfo> getList() {
            return mFileArray;
        }
    }
    
    /**
     * Values are in milliseconds; makeHttpConnection applies mTimeout, which starts at
     * DEFAULT_TIMEOUT, to both connect and read.
     */
    public static final int DEFAULT_TIMEOUT = 15000;
    public static final int FILESEARCH_TIMEOUT = 60000;
    
    /**
     * Codes outside the HTTP status range: 0 marks an error reply whose body mentions a session,
     * and the negatives mark exceptions, which Execute answers by trying the redirect URL and
     * retrying.
     */
    public static final int SESSION_ERROR = 0;
    public static final int NAS_PROTOCOL_EXCEPTION = -1;
    public static final int SOCKET_EXCEPTION = -2;
    public static final int IO_EXCEPTION = -3;
    public static final int NETWORK_PROTOCOL_EXCEPTION = -4;
    public static final int UNKNOWN_HOST_EXCEPTION = -5;
    
    private static String TAG = "NasProtocol";

    protected String urlhead  = "http://";
    /**
     * Static, so shared by every instance and thread; execute and makeHttpConnection use their
     * own local connection instead.
     */
    private static HttpURLConnection http;
    /**
     * Session cookie shared by all instances: NasProtocolAxs stores the name=value part of a
     * Set-Cookie reply here, execute sends it when non-empty, and clearCookie empties it.
     */
    protected static String mCookie = "";
    public static String mUserAgent = "";
    protected String rpc = "/rpc";
    
    
    protected String mCurrentPath;
    public static String HTTP_POST = "POST";
    public static String HTTP_GET = "GET";
    
    /**
     * getURL and Execute call this directly, so setNas must run before either.
     */
    protected static Nas mNas;
    protected String mUrl;
    protected String mPath;
    protected String mSearchText;
    private int mTimeout = DEFAULT_TIMEOUT;
    
    
    protected String mProc;
    protected String mMethod;
    protected String mPostData;
    
    /**
     * mCancel is checked by NasProtocolAxs between download chunks.
     */
    protected Boolean mCancel;
    protected Boolean mApplicationCancel;
    
    @Deprecated
    public NasProtocol() 
    {
        // The URL is copied only if a Nas was set before construction; getURL reads mNas afresh on
        // each call.
        if (mNas != null) {
            mUrl = mNas.getNasUrl();
        }
        
        mProc = null;
        mMethod = null;
        mPostData = null;
        
        mCancel = false;
        mApplicationCancel = false;
    }

    /**
     * Returns a new object on every call; the lock only serializes construction.
     */
    public synchronized static NasProtocol  getInstance()
    {
        return new NasProtocol() ;
    }
    
    public static void clearCookie( )
    {
        mCookie = "";
    }
    
    public static void setNas( Nas nas )
    {
        mNas = nas;
    }
    
    /**
     * Builds an Apache client whose thread-safe connection manager maps http to port 80 and https
     * to 443; unlike initHttpClient it sets no connection limit or protocol version.
     */
    public static HttpClient getHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", new PlainSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient( ccm, new BasicHttpParams());
    }
    
    public void setCancel( )
    {
        Log.d( TAG, "setCancel" );
        mCancel = true;
    }
    
    public void setApplicationCancel( )
    {
        Log.d( TAG, "setApplicationCancel" );
        mApplicationCancel = true;
    }
    
    public String getURL(String strRpc)
    {
        return mNas.getNasUrl() + strRpc;
    }
    
    /**
     * Example: execute returns SOCKET_EXCEPTION (-2) and mNas.getRedirectURL() returns 200, so the
     * request is sent again and that second Response is returned. Any other value replaces the
     * code, and the first Response is returned carrying it.
     */
    protected Response Execute(String strRpc, String postData)
    {
        Response res = execute( strRpc, postData );
        if ( res.mCode < 0 ) {
            res.mCode = mNas.getRedirectURL();
            if (res.mCode == 200) {
                res = execute( strRpc, postData );
            }
        }
    
        return res;
    }
    
    protected HttpClient initHttpClient()
    {
    	// 接続数とプロトコルバージョンの設定
    	HttpParams httpParams = new BasicHttpParams();
    	ConnManagerParams.setMaxTotalConnections(httpParams, 100);
    	HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
    	 
    	//Http接続とHttps接続のport番号の設定
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory
    			.getSocketFactory(), 80));
    	schemeRegistry.register(new Scheme("https", SSLSocketFactory
    			.getSocketFactory(), 443));
    	 
    	ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams,
    			schemeRegistry);
    	 
        return new DefaultHttpClient(cm, httpParams);
    }
    
    /**
     * Posts postData as a form body to the NAS URL for strRpc and reads the reply. A 200 body goes
     * into mMessage; for other statuses the error body is read and the code becomes SESSION_ERROR
     * when the body contains "session" in any case.
     */
    protected Response execute( String strRpc, String postData )
    {
        Response res = null;
        // No exception escapes; each becomes a negative code. The socket handlers come before the
        // IOException one because their exceptions are IOException subtypes.
        try {
            HttpURLConnection http = makeHttpConnection(getURL(strRpc));
            // Request settings
            http.setDoOutput(true);
            // All request properties must be set before getOutputStream, because opening the body
            // stream starts the connection.
            http.setRequestMethod(HTTP_POST);
            URL url = new URL(getURL(strRpc));
            http.setRequestProperty("Host", url.getHost());
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // sending data
            http.setRequestProperty("Content-Length", String.valueOf(postData.length()));
            http.setRequestProperty("User-Agent", mUserAgent);
            if (mCookie.equals("") == false) {
                http.setRequestProperty("Cookie", mCookie);
            }
            // Writing data
            OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream());
            out.write(postData);
            out.close( );
            
            InputStream in;
            // getResponseCode waits for the server's status, so it comes only after the body has
            // been written and closed.
            res = new Response(http.getResponseCode());
            if (res.mCode == HttpURLConnection.HTTP_OK) {
                in = http.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String rsv;
                while ((rsv = br.readLine()) != null) {
                    res.mMessage += rsv;
                }
                br.close( );
                
                Log.d(TAG, "HTTP_OK : message = " + res.mMessage);
            } else {
                in = http.getErrorStream();
                // An error with an empty body has no error stream; its status is kept.
                if (in == null) {
                    return res;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String rsv;
                while ((rsv = br.readLine()) != null) {
                    res.mMessage += rsv;
                }
                // The match ignores case, so a body such as "Session expired" also replaces the
                // status with SESSION_ERROR (0).
                if (res.mMessage.toLowerCase().indexOf("session") >= 0) {
                    res.mCode = SESSION_ERROR;
                }
                Log.e(TAG, "HTTP_NG : code = " + res.mCode);
                Log.e(TAG, res.mMessage);
                br.close( );
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace( );
            res = new Response(SOCKET_EXCEPTION);
        } catch (SocketException e) {
            e.printStackTrace( );
            res = new Response(SOCKET_EXCEPTION);
        } catch (IOException e) {
            e.printStackTrace( );
            res = new Response(IO_EXCEPTION);
        } catch (Exception e) {
            e.printStackTrace( );
            res = new Response(NAS_PROTOCOL_EXCEPTION);
        }
        
        return res;
    }
    
    /**
     * Returns an opened connection that has not yet connected, with connect and read timeouts both
     * set to mTimeout. A malformed URL or a failure while opening is rethrown as
     * NasProtocolException.
     */
    public HttpURLConnection makeHttpConnection(String strUrl)
        throws NasProtocolException
    {
        HttpURLConnection http = null;

        Log.v(TAG, "make URL");
        URL url;
        try {
            url  = new URL(strUrl);
        } catch (MalformedURLException e) {
            throw new NasProtocolException(e);
        }
        Log.v(TAG, "connection open");
        try {
            http = (HttpURLConnection)url.openConnection();
            http.setConnectTimeout(mTimeout);
            http.setReadTimeout(mTimeout);
        } catch (Exception e) {
            throw new NasProtocolException(e);
        }
        return http;
    }
    
    public Response getRedirectURL( String urlseed)
    {
    	Response res = null;
        try {
        	HttpURLConnection http = makeHttpConnection(urlseed);
        	
            http.getResponseCode();
            String redirectUrl = http.getURL().toString();

            String urlhead = "http://";
            if (redirectUrl.substring(0, urlhead.length() ).equals(urlhead) ) {
                res = new Response(HttpURLConnection.HTTP_OK);
            } else {
                // network existence check NG
                res = new Response(NETWORK_PROTOCOL_EXCEPTION);
            }
            res.mMessage   =  redirectUrl;
        } catch (SocketTimeoutException e) {
            res = new Response(SOCKET_EXCEPTION);
            e.printStackTrace( );
        } catch (SocketException e) {
            res =  new Response(SOCKET_EXCEPTION);
            e.printStackTrace( );
        } catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so its handler must come first to give it
            // its own code.
            res = new Response(UNKNOWN_HOST_EXCEPTION);
            e.printStackTrace( );
        } catch (IOException e) {
            res = new Response(IO_EXCEPTION);
            e.printStackTrace( );
        } catch (Exception e) {
            res = new Response(NAS_PROTOCOL_EXCEPTION);
            e.printStackTrace();
        }
        return res;
    }
    
    /**
     * Wraps raw JSON text such as "[{...}]" as {"head":{"data":[...]}} and returns the inner
     * object {"data":[...]}, so any array or value can be read under the "data" key that
     * setLsResult expects. Parse errors are logged and rethrown.
     */
    public JSONObject wrapextJSON(String strJson) throws JSONException{
        String strJson2 = "{\"head\":{\"data\":" + strJson + "}}";
        try{
            JSONObject jso = new JSONObject(strJson2);
            Log.v(TAG, "jsonextract start");
            JSONObject jo_in = jso.getJSONObject("head");
            Log.v(TAG, "jsonextract out");
            return jo_in;
        }catch(JSONException e){
            e.printStackTrace( );
            throw e;
        }
    }
    public Response getDummyResponse( int code )
    {
        return new Response(code);
    }
    
    /**
     * Affects only connections opened later by makeHttpConnection.
     */
    public void setTimeOut(int time){
        mTimeout= time;
    }
}
