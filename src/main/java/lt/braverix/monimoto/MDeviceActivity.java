/*
 * Shows one device and manages its keys through both the BLE link and the server. On create it
 * loads the device, finishing at once if none is valid, then starts reading key slots from 0 and
 * asks the server for the device status. Slots are read one at a time: each 0x72 answer updates
 * its slot and asks for the next, and after the last slot the list is shown and the fob scanner
 * starts. Rename, delete and add each change the device first and update the list only from its
 * answer, holding the pending values in fields until then.
 */
package lt.braverix.monimoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import org.json.JSONObject;

import java.util.Map;

import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.rdb.Key;
import lt.braverix.monimoto.rdb.KeyListAdapter;
import lt.braverix.monimoto.ui.keyscan.KeyUpdateScanner;

/**
 * The device screen of devices that the newer home does not serve, and the key list ("standalone"
 * opens it for the current device from the settings): the device's name and its keys, read from
 * the device slot by slot, with their batteries from the key fobs' adverts. A tap renames a key,
 * a long tap deletes it, and the add button leads through the key intro to the key scan.
 */
public class MDeviceActivity extends BleParentActivity implements KeyUpdateScanner.KeyUpdateListener {

    private KeyListAdapter keysAdapter;
    private KeyUpdateScanner keyScanner;
    /** The slot whose key info was asked for last. */
    private int keySlot;
    /** The key just added and the name it gets when it first shows. */
    private String newKeyAddress;
    private String newKeyName;
    /**
     * The key picked for renaming; its new name waits in editedName until the device confirms with
     * 0x78.
     */
    private Key editedKey;
    private String editedName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdevice);
        if (getIntent().hasExtra("id")) {
            // Without an "id" extra, the controller keeps the device it already holds.
            deviceController.prepareDeviceById(getIntent().getIntExtra("id", -1));
        }
        // A missing or deleted record ends the screen before any view uses it.
        if (deviceController.device == null || !deviceController.device.isValid()) {
            finish();
            return;
        }
        findViewById(R.id.addKeyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), AddKeyIntroActivity.class);
                intent.putExtra("pincode", deviceController.device.realmGet$pin());
                intent.putExtra("deviceid", deviceController.device.realmGet$id().longValue());
                // Request codes: 1001 returns from the key intro, 1002 from the key scan and 1003
                // from the name editor, and onActivityResult chains them in that order.
                startActivityForResult(intent, 1001);
            }
        });
        ListView keysListView = findViewById(R.id.keysListView);
        keysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editedKey = keysAdapter.getItem(position);
                Intent intent = new Intent(getBaseContext(), EditTitleActivity.class);
                intent.putExtra("name", editedKey.realmGet$name());
                startActivityForResult(intent, 1003);
            }
        });
        keysListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Key key = keysAdapter.getItem(position);
                showTwoButtonDialog(key.realmGet$name(), key.realmGet$blename(), getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The key is identified to the device by its deviceid; a 0x79
                                // answer rereads every slot from 0.
                                bleManager.deleteKey(deviceController.device.realmGet$pin(), key.realmGet$deviceid());
                            }
                        }, null, null);
                // Returning true consumes the long tap, so it does not also open the rename
                // screen.
                return true;
            }
        });
        ((TextView) findViewById(R.id.deviceNameTextView)).setText(deviceController.device.realmGet$name());
        keyScanner = new KeyUpdateScanner(bleManager.getBluetoothAdapter(), deviceController.dbHelper);
        // The BLE slot reads and the server status request run side by side, and both end by
        // rebuilding the list.
        readKey(0);
        // The server's record carries the keys it last heard of, with their batteries.
        ApiManager.getInstance(this).getDeviceStatus(deviceController.device, false, new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject result) {
                deviceController.device.updateDeviceData(result, deviceController.dbHelper.realm, MDeviceActivity.this);
                showKeys();
            }

            @Override
            public void onError(ANError error) {
            }
        });
    }

    void showKeys() {
        // A new adapter over activeKeys is built on each call, so renames and deletions made in
        // the store appear.
        keysAdapter = new KeyListAdapter(deviceController.device.activeKeys());
        keysAdapter.context = this;
        ((ListView) findViewById(R.id.keysListView)).setAdapter(keysAdapter);
    }

    /**
     * Asks the device for the key in the slot; past the last slot, or without a link, it shows
     * the keys and reads their batteries from the fobs' adverts.
     */
    void readKey(int slot) {
        keySlot = slot;
        // Example: with three stored keys, slots 0, 1 and 2 are requested in turn, and the call
        // with 3 shows the list.
        if (slot >= deviceController.device.realmGet$keys().size() || !bleManager.sendKeyInfo(slot)) {
            showKeys();
            keyScanner.start(this);
        }
    }

    @Override
    public void onKeyLevelUpdated(String bleName, Integer level) {
        // The scanner starts only after showKeys, so the adapter already exists when levels
        // arrive.
        keysAdapter.notifyDataSetChanged();
    }

    private void rename(Key key, String name) {
        // Realm objects may only change inside a write transaction, so the name is set between
        // begin and commit.
        deviceController.dbHelper.realm.beginTransaction();
        key.realmSet$name(name);
        deviceController.dbHelper.realm.commitTransaction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling any step of the add chain ends the chain.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1001) {
            // The intro's result extras are passed unchanged to the key scan.
            startActivityForResult(new Intent(getBaseContext(), KeyAddActivity.class).putExtras(data), 1002);
        } else if (requestCode == 1002) {
            newKeyAddress = data.getStringExtra("address");
            newKeyName = data.getStringExtra("defaultkeyname");
            // All slots are reread; the slot whose address matches the new key gets its default
            // name when it is read.
            readKey(0);
        } else if (requestCode == 1003) {
            editedName = data.getStringExtra("name");
            // The device is told first; the local rename waits for its 0x78 answer.
            bleManager.editKey(deviceController.device.realmGet$pin(), editedKey.realmGet$deviceid(), editedKey.realmGet$keytype().byteValue());
        }
    }

    @Override
    public void processSuccessfulCommand(Map data) {
        int command = (Integer) data.get("command");
        if (command == 0x72) {
            deviceController.device.updateBLEKeyResoponse(data, keySlot, deviceController.dbHelper.realm);
            Key key = (Key) deviceController.device.realmGet$keys().get(keySlot);
            // equalsIgnoreCase returns false for a null argument, so when no add is pending
            // nothing is renamed.
            if (key.realmGet$deviceid().equalsIgnoreCase(newKeyAddress)) {
                rename(key, newKeyName);
                // Cleared so that later rereads do not rename the key again.
                newKeyAddress = null;
            }
            readKey(keySlot + 1);
        } else if (command == 0x78) {
            rename(editedKey, editedName);
            showKeys();
        } else if (command == 0x79) {
            readKey(0);
        }
    }

    /**
     * A slot the device reports empty ("not exists") hides its key.
     */
    @Override
    public void processFailedCommand(Map result) {
        // Success code 2 on a slot read is treated as a read of that slot, so the chain moves on
        // to the next slot instead of stopping.
        if ((Integer) result.get("command") == 0x72 && (Integer) result.get("success") == 2) {
            result.put("slot", keySlot);
            processSuccessfulCommand(result);
        } else {
            super.processFailedCommand(result);
        }
    }
}
