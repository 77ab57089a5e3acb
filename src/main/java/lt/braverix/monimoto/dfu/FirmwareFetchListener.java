/*
 * Callbacks for a firmware URI fetch: either the network error, or success with the URI string.
 */
package lt.braverix.monimoto.dfu;

import com.androidnetworking.error.ANError;

public interface FirmwareFetchListener {
    void onFetchError(ANError error);
    void onFetchSuccess(String fwUri);
}
