/*
 * Performs a blocking HTTP GET and returns both the response object and its whole body as text.
 * GET builds a fresh client on each call and applies one timeout value to every wait. It copies
 * any JSON key/value pairs into request headers through InitHeaders, then reads the body. The
 * client's connection manager is shut down on each exit path. Failures surface as APCHttpException
 * carrying either the HTTP status or an "empty response" message, and no state is shared between
 * calls.
 */
package jp.ac.bribemex.proen.voting.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class APCHttp {
    private final String TAG = "APCHttp";

    /**
     * Immutable pair of the raw response and its body text. When a caller receives it, the entity
     * stream has already been read to the end, so the text lives in getReturnedContents.
     */
    public final static class APCHttpStatus {
        private final HttpResponse response;
        private final String returnedContents;

        public APCHttpStatus(HttpResponse response, String returnedContents) {
            this.response = response;
            this.returnedContents = returnedContents;
        }

        public HttpResponse getResponse() {
            return response;
        }

        public String getReturnedContents() {
            return returnedContents;
        }
    }

    /**
     * As an inner, non-static class, an instance can only be created through an enclosing APCHttp
     * object, as GET does.
     */
    public class APCHttpException extends Exception {
        public APCHttpException() {
            super();
        }

        public APCHttpException(String message) {
            super(message);
        }

        public APCHttpException(Throwable cause) {
            super(cause);
        }

        public APCHttpException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * timeout is in milliseconds and headersObject may be null to send no extra headers; the call
     * blocks until the body has been fully read.
     */
    public APCHttpStatus GET(String url, int timeout, JSONObject headersObject) throws ConnectTimeoutException, APCHttpException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpUriRequest httpRequest = new HttpGet(url);

        // Timeouts in milliseconds
        HttpParams httpParams = httpClient.getParams();
        // One value bounds three separate waits: getting a connection from the manager,
        // connecting, and each socket read. A whole call can therefore last longer than timeout;
        // with 5000, each read may wait up to 5 s.
        ConnManagerParams.setTimeout(httpParams, timeout);

        //Connection timeout
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);

        //Data timeout
        HttpConnectionParams.setSoTimeout(httpParams, timeout);

        // set headers if it is
        if(headersObject != null){
            Header[] headers = InitHeaders(headersObject);
            httpRequest.setHeaders(headers);
        }

        // Send the request, returning the HTTP Response
        HttpResponse response = null;
        InputStream objStream;

        try
        {
            // Send the request, returning the Input as a stream
            response = httpClient.execute(httpRequest);
            objStream = response.getEntity().getContent();
        }
        catch (Exception e)
        {
          // Connection failed
          int status = -1;
          // The status is only known if execute returned. When execute threw, for example on an
          // unreachable host, the message reads "http status: -1".
          if (response != null) {
              status = response.getStatusLine().getStatusCode();
          }
          // Shut down here because this path leaves before the later finally block is reached.
          httpClient.getConnectionManager().shutdown();
          throw new APCHttpException("http status: " + status);
        }

        String sReturn;
        try
        {
            // Read the content into a string
            InputStreamReader objReader = new InputStreamReader(objStream);
            BufferedReader objBuf = new BufferedReader(objReader);
            StringBuilder objJson = new StringBuilder();
            // Read in blocks, so line ends stay as the server sent them.
            char[] sBuf = new char[4096];
            int sLen = objBuf.read(sBuf);

            while (sLen != -1)
            {
                objJson.append(sBuf, 0, sLen);
                sLen = objBuf.read(sBuf);
            }
            sReturn = objJson.toString();
            objStream.close();
        }
        catch (Exception e)
        {
            // Any read or decode error replaces the body with this message, and the cause is not
            // attached.
            throw new APCHttpException("empty response");
        }
        finally
        {
            // Closes the connection, also when the read failed.
            httpClient.getConnectionManager().shutdown();
        }
        // response is non-null here because execution only reaches this point after execute
        // succeeded.
        return new APCHttpStatus(response, sReturn);
    }

	/*
	 * Set the values from the given HeadersObject
	 * @param HeadersObject JSON Object with Key/Value pair
	 * @return Header[] Header array
	 */
	private Header[] InitHeaders(JSONObject HeadersObject)
	{
		// Stays null when the object is null or has no keys.
		Header[] headers = null;
		if(HeadersObject != null)
		{
			try
			{
				if(HeadersObject.length() > 0)
				{

					// One header per JSON key, in the JSONObject's key iteration order; non-string
					// values become their toString form, so {"X-Id": 5} gives the header X-Id: 5.
					headers = new Header[HeadersObject.length()];
					int i=0;
	    			Iterator<?> rkeys = HeadersObject.keys();
	    			while(rkeys.hasNext() )
	    			{
	                    String key = (String)rkeys.next();
				    	headers[i] = new BasicHeader(key, HeadersObject.get(key).toString());
				    	i++;
	    			}

				}
			} catch (Exception ex) {
				// Errors are logged rather than thrown, so GET carries on with whatever this
				// method returns.
				Log.e(TAG, "Could not get headers: " + ex.toString());
			}
		}
		return headers;
	}

}
