/*
 * Spinner that loads battery profile names for the bound device's firmware from the backend. When
 * the user picks a profile other than the stored one, it saves the choice to the device's Realm
 * record and then sends it to the backend. bindDevice starts a fetch only when the firmware
 * version changes and no fetch is pending. The response fills both the adapter and profileNames,
 * which the listener indexes by position. Both setSelection overrides re-fire the listener when
 * the already-selected position is chosen again.
 */
package lt.braverix.monimoto.ux2.batteryprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.androidnetworking.error.ANError;
import com.google.android.material.snackbar.Snackbar;
import com.monimoto.android.R;

import io.realm.Realm;

import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.JsonArrayListener;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.rdb.Device;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatterySpinner extends AppCompatSpinner {

    Device device;
    /**
     * Cleared by the first selection that differs from the stored profile, so that one event is
     * not saved.
     */
    private Boolean skipInitialSelection = true;
    /**
     * True while a getBatteries request is pending. During that time bindDevice only replaces the
     * device reference.
     */
    private Boolean loading = false;
    /**
     * Firmware version the current list was fetched for. An empty value means nothing is loaded,
     * so the next valid bind fetches.
     */
    private String firmwareVersion;
    JSONArray options;
    /**
     * Profile names in adapter order without "Default"; the listener uses the selected position as
     * its index.
     */
    String[] profileNames;
    public Snackbar snackbar;
    public Button button;
    private OnItemSelectedListener itemSelectedListener;

    public BatterySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPrompt("");
        firmwareVersion = "";
        itemSelectedListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, final int position, long id) {
                BatterySpinner.this.dismissSnackbar();
                Long spinnerId = getSelectedItemId();

                // For an ArrayAdapter the item id equals the position. findProfileIndex returns -1
                // for "Default" or an unknown name, so such a stored profile never matches and the
                // selection goes on.
                if (device != null && device.isValid() && findProfileIndex(device.realmGet$batteryProfile()) == spinnerId.intValue()) {
                    return;
                }

                if (skipInitialSelection) {
                    skipInitialSelection = false;
                    return;
                }

                if (device == null || !device.isValid()) return;
                Realm realm = device.getRealm();
                if (realm == null) return;

                if (profileNames == null || profileNames.length == 0) {
                    return;
                }
                Log.d("BatterySpinner", "LLL ------------ saving on  backend");
                // The local write happens before the request, so the record keeps the new name
                // even if the backend call fails; on failure only a toast is shown.
                realm.beginTransaction();
                device.realmSet$batteryProfile(profileNames[position]);
                realm.commitTransaction();
                ApiManager.getInstance(BatterySpinner.this.getContext()).updateDeviceBattery(device, new JsonObjectListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(BatterySpinner.this.getContext(), "Battery profile updated.", Toast.LENGTH_SHORT).show();
                        if (button != null)
                            updateButtonText(device.realmGet$batteryProfile());
                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(BatterySpinner.this.getContext(), "Battery profile update failed!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                BatterySpinner.this.dismissSnackbar();
            }
        };

        setOnItemSelectedListener(itemSelectedListener);
    }

    private Integer findProfileIndex(String profileName) {
        // Expects a non-null name, because equals is called on it.
        if (profileName.equals("Default")) return -1;
        if (profileNames == null || profileNames.length == 0) return -1;
        for (int i = 0; i < profileNames.length; i++) {
            if (profileNames[i].equals(profileName))
                return i;
        }
        return -1;
    }

    private void populate(JSONArray values) {
        // The adapter and profileNames come from the same parse of the same array, so spinner
        // positions line up with array indices.
        setAdapter(new BatteryProfileAdapter(getContext(), values));
        profileNames = BatteryProfileAdapter.parseProfileNames(values, getContext());
        Log.d("BatterySpinner", "prepareWithOptions" + getSelectedItemPosition() + getSelectedItemId());
    }

    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }


    public void bindDevice(Device device) {
        this.device = device;
        if (loading) return;
        if (this.device == null || !this.device.isValid()) return;
        // Same firmware as the loaded list, so there is nothing to fetch.
        if (firmwareVersion.equals(this.device.realmGet$fwVersfion())) return;
        profileNames = null;
        firmwareVersion = this.device.realmGet$fwVersfion();

        if (profileNames != null) {
            loading = false;
            return;
        }

        // Set before the request so that repeated binds during the fetch return early.
        loading = true;
        ApiManager.getInstance(getContext()).getBatteries(device.realmGet$fwVersfion(), new JsonArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("BatterySpinner", "Response from backend");
                populate(response);
                setVisibility(VISIBLE);
                loading = false;
            }

            @Override
            public void onError(ANError anError) {
                // With the list cleared, the listener returns before saving anything.
                options = null;
                profileNames = null;
                // firmwareVersion is cleared after a failure, so rebinding a device with the same
                // firmware fetches again.
                firmwareVersion = "";
                setVisibility(INVISIBLE);
                loading = false;
            }
        });
    }

    public void updateButtonText(String title) {
        if (button != null) {
            CharSequence text = title;
            // The "Default" profile shows a selection prompt instead of its own name.
            if (title.equals("Default"))
                text = getContext().getText(R.string.select_battery_brand);
            button.setText(text);
        }
    }


    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison runs before super, because afterwards the positions always match.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position,
                    getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        // Captured before super.setSelection for the same reason as the overload above.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position,
                    getSelectedItemId());
        }
    }


}
