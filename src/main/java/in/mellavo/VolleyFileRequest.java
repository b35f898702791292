/*
 * Fetches a URL with GET and delivers the raw response body as bytes to the given listener, never
 * caching the response and keeping the response headers in a public field that callers can read.
 */
package in.mellavo;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

class VolleyFileRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;
    private Map<String, String> mParams;
    public Map<String, String> responseHeaders ;
    public VolleyFileRequest(String requestUrl,
                            Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
                            HashMap<String, String> params) {
        super(Method.GET, requestUrl, errorListener);
        // this request would never use cache.
        setShouldCache(false);
        mListener = listener;
        mParams = params;
    }

    protected Map<String, String> getParams(){
    	return mParams;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
    	// The headers are stored while parsing, which happens before deliverResponse, so the
    	// listener can already read responseHeaders when it is called.
    	responseHeaders=response.headers;
    	return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
