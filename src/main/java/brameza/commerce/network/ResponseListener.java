/*
 * Gets a request's parsed JSON answer, or its Volley error on failure.
 */
package brameza.commerce.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface ResponseListener {

    void onResponse(JSONObject data);

    void onError(VolleyError error);
}
