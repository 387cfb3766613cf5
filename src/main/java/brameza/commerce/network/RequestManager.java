/*
 * Sends form requests through one Volley queue, created on first use. Volley calls getParams for
 * the form body and parseNetworkResponse on a worker thread to decode the bytes; the listener then
 * runs on the main thread, where the text is parsed into a JSONObject. Any Volley failure goes
 * straight to listener.onError, and a body that is not a JSON object goes there too.
 */
package brameza.commerce.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import brameza.commerce.application.XuePayApplication;

public class RequestManager {

    private static RequestQueue queue;

    // Posts params as form fields; a JSON object answer reaches onResponse on the main thread.
    public static void request(int method, String url, final Map<String, String> params, final ResponseListener listener) {
        // The context comes from XuePayApplication, so the first call must follow its onCreate.
        if (queue == null) {
            queue = Volley.newRequestQueue(XuePayApplication.getContext());
        }
        queue.add(new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    listener.onResponse(new JSONObject(response));
                } catch (JSONException e) {
                    // The parse failure is wrapped as a ParseError, so callers see it like any
                    // other failed request.
                    listener.onError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            // JSON is UTF-8 unless the answer names another charset.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                return Response.success(new String(response.data, Charset.forName(charset)), HttpHeaderParser.parseCacheHeaders(response));
            }
        });
    }
}
