/*
 * Downloads one NAS file over HTTP GET into a local temporary file, and can resume from a byte
 * offset. Callers set the path, the temp file name, the expected size, the resume offset and the
 * progress listener through setters, then call Execute. Execute runs execute once; on a negative
 * result code it asks the shared Nas object for a redirect URL and runs execute again only when
 * that lookup returns 200. On a resume, execute saves the existing temp file to a "_temp" copy and
 * requests the rest with a Range header. It writes that rest over the temp file, then joins the
 * copy and the new part back into the temp file, reporting progress to the listener as a
 * percentage of the expected size.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import jp.co.belviren.WebAccess.ProgressListener;
import jp.co.belviren.WebAccess.util.FileUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NasProtocolDownload extends NasProtocol {
	
	/**
	 * Each call builds a new instance and nothing is cached, so synchronized only serializes
	 * construction.
	 */
	public static synchronized NasProtocolDownload getInstance() {
		return new NasProtocolDownload();
	}
	/**
	 * Same as the no-argument form, but the new instance starts with a resume offset of tmpsize
	 * bytes.
	 */
	public static synchronized NasProtocolDownload getInstance(long tmpsize) {
		return new NasProtocolDownload(tmpsize);
	}
	private static String TAG = "NasProtocolDownload";
	/**
	 * One 10 KiB size is used for the copy buffers, the response read buffer and the buffered
	 * output streams.
	 */
	private static int BUFFER_SIZE = 10 * 1024;
	private String mTempName;
	private ProgressListener mListener;	
	/**
	 * Expected total size in bytes; it is the denominator of the progress percentage.
	 */
	private long mSize;
	/**
	 * Bytes already on disk; any nonzero value switches execute into resume mode.
	 */
	private long mTempSize;

	/*-------------------------------------------------
	 * constructor
	 *-------------------------------------------------*/
	@Deprecated
    public NasProtocolDownload()
    {
    	mProc = "/download";
    	mUrl = null;
    	mPath = null;
    	mTempName = null;
    	mListener = null;
    	mSize = 0;
    	mTempSize = 0;
    }

	/**
	 * tmpsize becomes the Range start of the request; 0 means a full download from the first byte.
	 */
	public NasProtocolDownload(long tmpsize)
	{
    	mProc = "/download";
    	mUrl = null;
    	mPath = null;
    	mTempName = null;
    	mListener = null;
    	mSize = 0;
    	mTempSize = tmpsize;

	}
	
	public void setPath(String path)
	{
		this.mPath = path;
	}
	
	public void setTempName(String tempname)
	{
		// temporary file name for download
		this.mTempName = tempname;
	}
	
	public void setSize(long size)
	{
		this.mSize = size;
	}
	
	public void setTempSize(long tmpsize)
	{
		// offset size to restart download
		this.mTempSize = tmpsize;
	}
	
	public long getTempSize()
	{
		// offset size to restart download
		return mTempSize;
	}
	
	public void setProgressListener(ProgressListener listener)
	{
		this.mListener= listener;
	}
	
	/**
	 * Example: a socket failure gives a negative code; if getRedirectURL then returns 200 the
	 * download runs once more, otherwise the lookup's code replaces the failure code in the
	 * returned Response.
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
	
	private  Response execute()
	{
		// Both cancel flags are cleared at the start of each run, so a cancel requested before
		// execute starts is discarded.
		mCancel = false;
		mApplicationCancel = false;
		
		String strRpc = rpc;
	    
	    if(null != mProc)
	    {
	      strRpc += mProc;
	    }
	    
	    if(null != mPath)
	    {
	      strRpc += mPath;
	    }
	    
	    Log.v( TAG, "strRpc="+strRpc );
	    
		try 
	    {
			HttpGet				mGetMethod;
			mGetMethod				= new HttpGet();
			
		    HttpClient mClient				= getHttpClient();
		    
		    // Encoding runs on the joined rpc, proc and path string, so the whole request path
		    // passes through FileUtil.encodePath.
		    strRpc = FileUtil.encodePath( strRpc );
		    
		    mGetMethod.setURI( new URI( getURL( strRpc ) ) );
		    
		    // -- add Cookie to request header if exists
		    if( !mCookie.equals("") )
		    {
		    	mGetMethod.setHeader( "Cookie", mCookie );
		    }
		    mGetMethod.setHeader("User-Agent", mUserAgent);
		    
		     OutputStream os_temp;
		     InputStream is_temp;
    		 String mContentLength;
		    if(mTempSize != 0) {		    	
//		     set Header to start reading from offset mTempSize		   
		     mContentLength = Long.toString(mTempSize);
		     // Open-ended range: with mTempSize 5000 the header is "bytes=5000-", which asks for
		     // byte 5000 through the end of the file.
		     mGetMethod.setHeader("Range", "bytes=" + mContentLength + "-");		     
		     Log.d(TAG," start byte range : "+mContentLength);
//		     copy mTempName to mTempName + "_temp"
		     is_temp = new FileInputStream(mTempName);
		     os_temp = new FileOutputStream(mTempName + "_temp");
		     long temp_length = new File(mTempName).length() - 1;	
		     long read_length = 0;
			 byte[] buffer_temp = new byte[BUFFER_SIZE];
			 int len_temp;
	         do {
	             len_temp = is_temp.read(buffer_temp);
	             if (len_temp == -1) {
	                 break;
	             }
	             os_temp.write(buffer_temp, 0, len_temp);
	             read_length+=len_temp;
	         } while (read_length < temp_length);
		     os_temp.flush();
		     os_temp.close();
		     is_temp.close();
		    }
		    
		    HttpParams httpParams = mClient.getParams();

		    // 15 seconds timeout setting
		    HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_TIMEOUT);
		    HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT);
		    
		    HttpResponse resMethod = mClient.execute( mGetMethod );

			int retCode = resMethod.getStatusLine().getStatusCode();
			Response res = new Response(retCode);
		
			// A status of 400 or above returns before the body is read; the Response carries the
			// HTTP code.
			if( retCode >= HttpStatus.SC_BAD_REQUEST ) return res;
			
		    InputStream				is			= resMethod.getEntity().getContent();
		    // This stream does not append. On a resume it holds only the newly fetched range, and
		    // the earlier bytes sit in "_temp" until they are joined below, also after a read error.
		    OutputStream os				= new BufferedOutputStream(new FileOutputStream( mTempName ), BUFFER_SIZE );
		    // Progress starts at the resume offset, so the percentage covers the whole file and
		    // not just this request.
		    long progress = mTempSize;
		    byte			buffer[]	= new byte[BUFFER_SIZE];
		    int				size		= 0;
		    // A zero expected size becomes 1 so that progress() passes its mSize>0 check.
		    if(mSize==0) mSize=1;
		    IOException readError = null;
		    try {
		     // The loop runs until read returns -1 at end of stream; anything already written
		     // stays in the temp file when a cancel breaks out.
		     while( (size=is.read( buffer )) > 0 )
		     {
		    	 // The flag is checked after a read, so the buffer filled on the cancelling pass
		    	 // is not written.
		    	 if(mCancel) {
		    		 Log.d(TAG, "Download canceld");
		    		 break;
		    	 }
		    	 
		    	 os.write(buffer, 0, size);
		    	 progress+= size;
		    	 
		    	 // Example: with mTempSize 0 and mSize 40000, reads totalling 10000 bytes make the
		    	 // listener receive 25.
		    	 progress(progress);
		     }
		    } catch( IOException e ) {
		    	readError = e;
		    }
		     os.flush();
		     // A broken stream is not closed, as closing reads its rest.
		     if( readError == null ) is.close();
		     os.close();
		     
		     // join the previously downloaded part and the newly downloaded rest
			    if(mTempSize != 0) {		    
				     InputStream is1 = new FileInputStream( mTempName + "_temp");
					 InputStream is2 = new FileInputStream(mTempName);		
					 SequenceInputStream ss = new SequenceInputStream(is1, is2);
					 // On Android's Linux filesystem, is2 keeps reading the unlinked file through
					 // its open descriptor while a new file is created under the same name.
					 new File(mTempName).delete();
					 os = new BufferedOutputStream(new FileOutputStream( mTempName ), BUFFER_SIZE );
					 int size_temp = 0;
					 long total_size = 0;
					 while( (size_temp=ss.read( buffer )) > 0 )
				     {
				    	 os.write(buffer, 0, size_temp);
				    	 total_size+= size_temp;
				    	 
				    	 // progress still holds the last value from the download loop, so the
				    	 // listener gets the same percentage again for each joined buffer.
				    	 progress(progress);
				     }
				     os.flush();
					 ss.close();
				     os.close();
				     new File(mTempName + "_temp").delete();
				     // A retry after a read error resumes after the joined bytes.
				     mTempSize = total_size;
				     
					resMethod.getStatusLine().getStatusCode();
			    }			     
			    // The read error is rethrown only after the join, so the file is already merged
			    // when the outer catches turn the error into SOCKET_EXCEPTION or IO_EXCEPTION.
			    if( readError != null ) throw readError;
			 
		    // -----------------------------------------
			// --------- cancel processing -------------
		    if( mCancel ){
		    	// Only an application-level cancel deletes the partial file; a plain cancel leaves
		    	// it on disk.
		    	if( mApplicationCancel ){
		    		// --------- delete temp file. ---------
		    		try{
		    			new File( mTempName ).delete();
		    			Log.d(TAG, "\ufffd_\ufffdE\ufffd\ufffd\ufffd\ufffd\ufffd[\ufffdhtemp\ufffdt\ufffd@\ufffdC\ufffd\ufffd\ufffd\ud3dc!!!!!!!!!!!");
		    		}catch( Exception e ){
		    			// do nothing.
		    		}
		    	}
		    }else{
		    	// success download.
		    }
			return res;
	    }
		catch( SocketTimeoutException  e )
		{
			e.printStackTrace();
			// SocketTimeoutException and SocketException both extend IOException, so their catches
			// must come before the IOException catch.
			return new Response(SOCKET_EXCEPTION);
		}
		catch( SocketException  e )
		{
			e.printStackTrace();
			return new Response(SOCKET_EXCEPTION);
		}
		catch( IOException  e )
		{
			e.printStackTrace();
			return new Response(IO_EXCEPTION);
		}
		catch( Exception  e )
		{
			e.printStackTrace();
			return new Response(NAS_PROTOCOL_EXCEPTION);
		}
	}
	
	/**
	 * Turns bytes done into an integer percentage of mSize and notifies the listener, and does
	 * nothing without a listener. Example: progress 2500 of mSize 10000 gives 25.
	 */
	private void progress(long progress)
	{
		if(mSize>0 && mListener!=null){
	    	int p = (int)(100D * progress / mSize);
	    	mListener.onProgress(p);
		}
	}

}
