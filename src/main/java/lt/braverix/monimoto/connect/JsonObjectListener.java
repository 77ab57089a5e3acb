/*
 * Callback for a network request that returns a JSON object, with an error path.
 */
package lt.braverix.monimoto.connect;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JsonObjectListener {
    void onResponse(JSONObject response);
    void onError(ANError error);
}
