/*
 * Asks the backend for the current firmware and decides whether it should replace the installed
 * version, then opens the update screen. checkForUpdate sets updateAvailable, firmwareUri and
 * shouldRemoveBond from the asynchronous response. startUpdateActivity later reads these fields,
 * so it launches only after a positive check or after startUpdateWithUri. Versions are compared as
 * four dot-separated numbers, where a nonzero fourth part marks a build that is not official. An
 * optional bound view supplies the update button and a diagnostic label.
 */
package lt.braverix.monimoto.dfu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.rdb.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateChecker {
    private String currentVersion;
    private UpdateStateListener callback;
    private Context context;

    private Button updateButton;
    private View view;
    private Boolean updateAvailable;
    /**
     * Requests beta firmware from the backend, and lets isNewerVersion accept any build whose
     * fourth part is nonzero.
     */
    private boolean useBeta;
    private String firmwareUri;
    private boolean shouldRemoveBond;
    /**
     * May be null; every use checks it first.
     */
    public FirmwareUpdateCallback listener;
    private String bleDeviceAddress;
    private TextView diagnosticText;

    static public void fetchFirmwareUri(Context context, Integer fwType, final FirmwareFetchListener listener) {

        if (fwType == null) {
            fwType = 2;
        }

        // Always asks for non-beta firmware. A response without fwUri is reported as success with
        // an empty string, not as an error.
        ApiManager.getInstance(context).getFirmwareCurrent(fwType, false, new JsonObjectListener() {
            @Override
            public void onError(ANError error) {
                listener.onFetchError(error);
            }

            @Override
            public void onResponse(JSONObject object) {
                String newUri;

                try {
                    newUri = object.getString("fwUri");
                } catch (JSONException e) {
                    Log.d("FWMANAGER", e.toString());
                    newUri = "";
                }

                listener.onFetchSuccess(newUri);
            }
        });
    }

    private Integer[] parseVersion(final String version) {
        Integer[] versionParts;

        if (version == null || version.length() < 7) {
            return null;
        }

        String[] elements = version.split("\\.");
        if (elements.length < 4) { return null; }

        versionParts = new Integer[4];
        versionParts[0] = Integer.parseInt(elements[0]);
        versionParts[1] = Integer.parseInt(elements[1]);
        versionParts[2] = Integer.parseInt(elements[2]);
        versionParts[3] = Integer.parseInt(elements[3]);

        return versionParts;
    }

    private void bindView(View view) {
        this.view = view;

        // With no view, diagnosticText stays null, so updateDiagnosticVisibility does nothing.
        if (view == null) return;

        updateButton = (Button) view.findViewById(R.id.updateFWButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateActivity();
            }
        });
        diagnosticText = (TextView) view.findViewById(R.id.textViewDiagnosticFW);
    }

    public FirmwareUpdateChecker(Device device, boolean useBeta, View view, Context context, UpdateStateListener callback) {
        this.context = context;
        updateAvailable = false;
        this.callback = callback;
        this.useBeta = useBeta;
        bindView(view);
        currentVersion = "0.0.0.0";
        shouldRemoveBond = false;

        if (device != null) {
            bleDeviceAddress = device.safeAddress();
        }
    }

    private void updateDiagnosticVisibility(String fwVersion) {
        if (diagnosticText == null) return;
        diagnosticText.setVisibility(hasExtraBuild(fwVersion) ? View.VISIBLE : View.GONE);
    }

    public Boolean checkForUpdate(String version, Integer fwType) {

        if (fwType == null) {
            fwType = 2;
        }
        updateDiagnosticVisibility(version);

        currentVersion = version;
        // The result arrives later through callback; the method itself always returns true at
        // once.
        ApiManager.getInstance(context).getFirmwareCurrent(fwType, useBeta, new JsonObjectListener() {
            @Override
            public void onError(ANError error) {
                // A network error counts as no update, and the callback is still told.
                updateAvailable = false;
                callback.onUpdateStateChanged(updateAvailable);
            }

            @Override
            public void onResponse(JSONObject object) {
                Log.d("FWMANAGER", "update is available");
                try {
                    String newFWVersion = object.getString("fwVersion");
                    Log.d("CONNN", "FW update version on backend " + newFWVersion);

                    if (newFWVersion == null) { newFWVersion = "0.0.0.0"; }

                    // Uses the defaulted version string, while the comparison below reads
                    // fwVersion from the object again.
                    shouldRemoveBond = Device.shouldRemoveBond(currentVersion,newFWVersion);

                    updateAvailable = isNewerVersion(object.getString("fwVersion"), version);
                    // firmwareUri is emptied when no update is found, so a stale URI is not
                    // launched.
                    firmwareUri = updateAvailable ? object.getString("fwUri") : "";
                    if (listener != null && updateAvailable) {
                        listener.onUpdateAvailable();
                    }
                } catch (JSONException e) {
                    Log.d("FWMANAGER", e.toString());
                    // Malformed JSON also counts as no update, and the callback after the catch
                    // still reports it.
                    updateAvailable = false;
                    firmwareUri = "";
                }

                callback.onUpdateStateChanged(updateAvailable);
            }
        });

        return true;
    }

    public String getFirmwareUri() {
        return firmwareUri;
    }

    public Boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public Boolean isNewerVersion(String newVersion, String ble4Version) {
        Integer[] parts1 = parseVersion(newVersion);
        Integer[] parts2 = parseVersion(ble4Version);

        Log.d("FWMANAGER", "new fw " + newVersion);

        if (parts1 == null || parts2 == null) { return false; }
        if (parts1.length != 4 || parts2.length != 4) { return false; }

        // current version is not an official build: always update
        if (parts2[3] > 0) { return true; }

        // beta requested: update to any beta build
        if (useBeta && parts1[3] > 0) { return true; }

        // this is a regular update from official build to official build
        for (int index = 0; index < parts1.length; index = index + 1) {
            if (parts1[index] < parts2[index]) { return false; }
            if (parts1[index] > parts2[index]) { return true; }
        }

        return parts1[3] > parts2[3];
    }

    public boolean hasExtraBuild(String version) {
        Integer[] parts = parseVersion(version);
        if (parts == null || parts.length != 4) { return false; }
        return parts[3] > 0;
    }

    public void startUpdateActivity() {

        // Does nothing until a check or startUpdateWithUri has set updateAvailable.
        if (!updateAvailable) {
            return;
        }
        if (listener != null) {
            listener.onUpdateStarting();
        }

        final Intent intent = new Intent(context, FirmwareUpdateActivity.class);

        // With selectDevice true the activity skips filling in address and name;
        // inititaliseCustomDfu true makes it send the BLE request before flashing.
        intent.putExtra("selectDevice", true);
        intent.putExtra("inititaliseCustomDfu", true);
        intent.putExtra("firmwareUrl", getFirmwareUri());
        intent.putExtra("shouldremovebond", shouldRemoveBond);
        intent.putExtra("bleDeviceAddress", bleDeviceAddress);
        context.startActivity(intent);
    }

    public void startUpdateWithUri(String uri) {
        // A null uri keeps the previous check's state, so the launch depends on that earlier
        // result.
        if (uri != null) {
            firmwareUri = uri;
            updateAvailable = true;
        }
        startUpdateActivity();
    }
}
