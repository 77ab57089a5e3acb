/*
 * Downloads a device's log page by page and saves each page through the database helper, one
 * download at a time per instance. startDownload stores the client and controller, sets the
 * running flag and starts at page 0; fetchPage calls itself from each response until a page ends
 * the download. The wrapping listener clears the flag on both success and error before passing the
 * result on.
 */
package lt.braverix.monimoto.connect;

import android.util.Log;

import com.androidnetworking.error.ANError;

import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.rdb.Device;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogDownloader {

  private Boolean running = false;
  public Integer pageSize = 50;
  private ApiManager apiClient;
  private DeviceController appState;

  public LogDownloader(Integer pageSize) {
    this.pageSize = pageSize;
  }

  private void fetchPage(final Device device, final Integer page, final JsonObjectListener listener) {
    // Checked for every page, so a device that stops being valid or has no IMEI ends the download
    // with an error instead of a request.
    if (device == null || device.isValid() == false || device.realmGet$imei() == null) {
      listener.onError(new ANError("canceled refresh"));
      return;
    }

    apiClient.getDeviceLog(
        device.realmGet$imei(),
        page,
        pageSize,
        new JsonArrayListener() {
          @Override
          public void onResponse(JSONArray response) {
            // A false save means more pages are wanted, so the next page is fetched. A true save
            // or an empty page ends the download. Pages start at 0, with pageSize entries each.
            if (response.length() > 0 && appState.dbHelper.saveLog(device, response, false) == false)
              fetchPage(device, page + 1, listener);
            else listener.onResponse(null);
          }

          @Override
          public void onError(ANError anError) {
            Log.d("Downloader", anError.toString());
            listener.onError(anError);
          }
        });
  }

  /**
   * False with no request when a download is running or the device is missing or invalid; the
   * controller and client are replaced even when the device check fails.
   */
  public boolean startDownload(
      final Device device, DeviceController appState, ApiManager apiClient, final JsonObjectListener listener) {
    if (running) return false;
    this.appState = appState;
    this.apiClient = apiClient;
    if (!(device != null && device.isValid())) return false;
    running = true;

    fetchPage(
        device,
        0,
        new JsonObjectListener() {
          @Override
          public void onError(ANError anError) {
            running = false;
            listener.onError(anError);
          }

          @Override
          public void onResponse(JSONObject details) {
            running = false;
            listener.onResponse(details);
          }
        });
    return true;
  }
}
