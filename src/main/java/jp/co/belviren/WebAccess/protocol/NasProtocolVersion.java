/*
 * Builds a request path from the base rpc, the "/version" proc and any extra path, sends it over
 * HTTP and returns a Response with the status code. On a 200 the response also holds the body
 * text. Execute sets the request method to GET itself. An unresolvable host sends control through
 * the NAS redirect lookup, and a good lookup reruns Execute. Network and other failures come back
 * as Response codes instead of exceptions.
 */
package jp.co.belviren.WebAccess.protocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NasProtocolVersion extends NasProtocol {

    private static String TAG = "NasProtocolVersion";

    public static synchronized NasProtocolVersion getInstance() {
        return new NasProtocolVersion();
    }

    @Deprecated
    public NasProtocolVersion() {
        mProc = "/version";
        mMethod = HTTP_POST;
    }

    public Response Execute() {
        String strRpc = rpc;

        if(mProc != null) {
            // Parts are joined in a fixed order with nothing between them, e.g. rpc + "/version" +
            // mPath.
            strRpc += mProc;
        }

        if(mPath != null) {
            strRpc += mPath;
        }

        Log.v(TAG, strRpc);

        Response response;

        try {
            HttpURLConnection http;

            http = makeHttpConnection(getURL(strRpc));
            http.setRequestMethod("GET");

            // HTTP User-Agent
            http.setRequestProperty("User-Agent", mUserAgent);

            try {
                response = new Response(http.getResponseCode());
            } catch(UnknownHostException e) {
                // Host could not be resolved: look up the redirect URL and retry
                response = new Response(mNas.getRedirectURL());
                // Execute runs again only when the redirect lookup reports 200, presumably against
                // the updated address. Any other lookup code is returned to the caller unchanged,
                // without the body-reading step below.
                if(response.mCode == 200) {
                    response = Execute();
                }
                return response;
            }

            // Response from NAS
            if(response.mCode == 200) {

                InputStream is = http.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                // Lines are appended with their line breaks dropped, so a multi-line body arrives
                // as one string.
                for(;;) {
                    String s;
                    s = reader.readLine();

                    if(s ==null)
                    {
                        break;
                    }

                    response.mMessage += s;
                }
                reader.close();
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response = new Response(SOCKET_EXCEPTION);
        } catch (SocketException e) {
            e.printStackTrace();
            response = new Response(SOCKET_EXCEPTION);
        } catch (IOException e) {
            e.printStackTrace();
            response = new Response(IO_EXCEPTION);
        } catch (Exception e) {
            e.printStackTrace();
            response = new Response(NAS_PROTOCOL_EXCEPTION);
        }

        return response;

    }

}
