/*
 * Downloads one file with an HTTP GET through the Apache client and streams the body into the
 * local file named by mName, reporting percent progress against an expected size. Callers set the
 * path, name, size and listener, then call Execute. The URL is rpc + "/download" + path, passed
 * through getURL, and the shared cookie is attached while logged in. setCancel stops the copy
 * loop, and the partial file is then deleted; a file is also deleted when an exception turns the
 * result negative.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import jp.co.belviren.WebAccess.ProgressListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class BizProtocolDownload extends BizProtocol {
    private static String TAG = "BizProtocolDownload";
    /**
     * Used both as the read chunk size and as the output buffer size (10 KiB).
     */
    private static int BUFFER_SIZE = 10 * 1024;

    private String mName;
    private ProgressListener mListener;
    /**
     * Expected byte count used only for percent calculation; 0 means unknown.
     */
    private long mSize;

    public static synchronized BizProtocolDownload getInstance() {
        return new BizProtocolDownload();
    }

    protected BizProtocolDownload() {
        super();
        mProc = "/download";
        mUrl = null;
        mPath = null;
        mName = null;
        mListener = null;
        mSize = 0;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setProgressListener(ProgressListener listener) {
        mListener = listener;
    }

    public Response Execute(){
    	Response res = execute();
        
    	// this condition can never hold, so no retry takes place
    	if (res.mCode < 0) {
    		if (res.mCode == HttpURLConnection.HTTP_OK) {
    			res = execute();
    		}
        }
    	return res;
    }
    
    private Response execute() {
    	Response res = null;

        // Cleared at the start so that a cancel left over from an earlier run does not stop this
        // one.
        mCancel = false;

        String strRpc = rpc;
        if (mProc != null) {
            strRpc += mProc;
        }
        if (mPath != null) {
            strRpc += mPath;
        }
        Log.v(TAG, strRpc);

        try {
            int code;

            HttpGet mGetMethod = new HttpGet();
            HttpClient mClient = BizProtocolDownload.getHttpClient();
            mGetMethod.setURI(new URI(getURL(strRpc)));
            if (getLoginState()) {
                mGetMethod.setHeader("Cookie", mCookie);
            }
            mGetMethod.setHeader("User-Agent", mUserAgent);

            HttpResponse resp = mClient.execute(mGetMethod);
            code = resp.getStatusLine().getStatusCode();
            res = new Response(code);
            // Statuses of 400 and above return before the output file is created, so no file is
            // touched.
            if (res.mCode >= 400) {
                return res;
			}

            InputStream is = resp.getEntity().getContent();
            OutputStream os = new BufferedOutputStream(
                                        new FileOutputStream(mName),
                                        BUFFER_SIZE);

            long totalSize = 0;
            byte[] buf = new byte[BUFFER_SIZE];
            int size;
            // An unknown size becomes 1, so the first chunk already computes to at least 100
            // percent and progress is clamped to 100. For example, 10240 bytes × 100 / 1 gives
            // 100.
            if (mSize == 0) {
                mSize = 1;
            }
            // The loop ends when read returns -1. Cancel is checked after a read, so the chunk
            // just read is dropped rather than written.
            while ((size = is.read(buf)) > 0) {
                if (mCancel == true) {
                    Log.d(TAG, "Download canceld");
                    break;
                }
                os.write(buf, 0, size);
                totalSize += size;
                progress(totalSize);
            }
            os.flush();
            is.close();
            os.close();
            // A cancelled download keeps its HTTP status as the result code, so the file has to be
            // removed here rather than in the negative-code branch below.
            if (mCancel == true) {
                try {
                    File del = new File(mName);
                    del.delete();
                } catch (Exception e) {
                    // 削除しかねている場合は放っておく
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            res = new Response(SOCKET_EXCEPTION);
        } catch (SocketException e) {
            e.printStackTrace();
            res = new Response(SOCKET_EXCEPTION);
        } catch (IOException e) {
            e.printStackTrace();
            res = new Response(IO_EXCEPTION);
        } catch (Exception e) {
            e.printStackTrace();
            res = new Response(BIZ_PROTOCOL_EXCEPTION);
        }

        // remove the partial file when the download failed
        if (res.mCode < 0) {
            try {
                new File(mName).delete();
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * Percent is truncated integer math. For example, 5120 of 20480 bytes gives 25. It is capped
     * at 100 when more bytes arrive than mSize, and nothing is reported without a listener.
     */
    private void progress(long totalSize) {
        if (mSize <= 0) {
            ;
        } else if (mListener != null) {
            int percent = (int)(totalSize * 100.0 / mSize);
            if (percent >= 100) {
                percent = 100;
            }
            mListener.onProgress(percent);
        }
    }
}
