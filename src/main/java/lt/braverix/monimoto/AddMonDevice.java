/*
 * Pairs a device chosen from a live scan and registers it with the server. Tapping a row stops the
 * scan, records the row and asks for a PIN; a valid PIN opens a link to that row. From then on,
 * each successful device answer sends the next request, so only one request is in flight at a
 * time, and the version answer starts registration. The row, PIN and IMEI wait in fields between
 * these callbacks. The device is saved locally only after the server accepts it.
 */
package lt.braverix.monimoto;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import org.json.JSONObject;

import java.util.Map;

import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.FirebaseAuthManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.rdb.Device;

/**
 * Adds a new device: scans for devices nearby, pairs the chosen one with its PIN (initialise, then
 * read its IMEI and version), registers it with the server, stores it and returns to the start.
 * "smartkey" is 1 when the phone is to be the key.
 */
public class AddMonDevice extends BleParentActivity {

    private BluetoothDeviceListAdapter deviceAdapter;
    /**
     * Zero unless the starting intent sets "smartkey"; it is saved on the new record as
     * localsmartkey.
     */
    private int smartKey;
    /**
     * The tapped row. It is used to look up the scan result for the connection and for the
     * record's name and address.
     */
    private int chosen;
    private String pin;
    private String imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mon_device);
        smartKey = getIntent().getIntExtra("smartkey", 0);
        deviceAdapter = new BluetoothDeviceListAdapter(this);
        ListView deviceListView = (ListView) findViewById(R.id.deviceListView);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                bleManager.stopScan();
                chosen = i;
                askPin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan restarts on every resume, but only if the Bluetooth check passes.
        if (bleManager.checkBluetooth(this)) {
            bleManager.startScan(this, deviceAdapter, false);
        }
    }

    private void askPin() {
        showCustomDialog(R.layout.device_pin_dialog_view, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pin = ((TextView) ((AlertDialog) dialog).findViewById(R.id.editTextPinCode)).getText().toString();
                // The rejected text stays in the field, but nothing is connected until a
                // four-character PIN is entered.
                if (pin.length() != 4) {
                    showSnackbarShort(getString(R.string.pincode_should_be_four_chars_long));
                    return;
                }
                // Kept alive while pairing: the link bonds where the device needs it.
                bleManager.connectByIndex(chosen, AddMonDevice.this, true);
            }
        }, null, null);
    }

    /**
     * The link is ready: the device is initialised as a motorbike (profile 0), in the phone's
     * language, with the user's phone number.
     */
    @Override
    public void onPreparationFinished(boolean ready) {
        // The PIN is the one entered in the dialog; the language and the login come from the
        // phone's settings and the stored sign-in.
        bleManager.initializeMonimoto(pin, (byte) 0, LocaleHelper.getLanguageCode(this, false),
                FirebaseAuthManager.getInstance().getStoredLogin());
    }

    @Override
    public void processSuccessfulCommand(Map result) {
        // 0x70 follows the initialisation, and 0xa3 carries the "imei" value; each case sends the
        // next request in the chain.
        switch (((Integer) result.get("command")).byteValue()) {
            case 0x70:
                bleManager.requestImei(pin);
                break;
            case (byte) 0xa3:
                imei = (String) result.get("imei");
                bleManager.requestVersion();
                break;
            case MonimotoMessages.MC_VERSION:
                register(Device.versionStringInResponse(result));
                break;
        }
    }

    /**
     * The device's own error ends the pairing; the user can choose the device again.
     */
    @Override
    public void processFailedCommand(Map result) {
        super.processFailedCommand(result);
        bleManager.disconnect();
    }

    private void register(final String version) {
        // The scan row's BLE name is used for both the server's blename and the first display
        // name.
        final String blename = bleManager.getDeviceName(chosen);
        ApiManager.getInstance(this).addDevice(imei, blename, blename, new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject answer) {
                Device device = new Device();
                device.realmSet$blename(blename);
                device.realmSet$name(blename);
                device.realmSet$address(bleManager.getAddressAt(chosen));
                device.realmSet$imei(imei);
                device.realmSet$pin(pin);
                device.realmSet$fwVersfion(version);
                device.realmSet$localsmartkey(smartKey);
                // The device is saved only after the server accepts it, so a rejected registration
                // leaves no local record.
                deviceController.dbHelper.addNewDevice(device);
                // The link is dropped both here and on error, so no connection outlives the
                // pairing attempt.
                bleManager.disconnect();
                goToStart();
                finish();
            }

            @Override
            public void onError(ANError error) {
                showToast(error.getLocalizedMessage());
                // On a server error the activity stays open, so the user can pick the device
                // again.
                bleManager.disconnect();
            }
        });
    }
}
