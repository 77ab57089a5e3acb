/*
 * Callback for a network request that returns a JSON array, with an error path.
 */
package lt.braverix.monimoto.connect;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

public interface JsonArrayListener {
    void onResponse(JSONArray response);
    void onError(ANError error);
}
