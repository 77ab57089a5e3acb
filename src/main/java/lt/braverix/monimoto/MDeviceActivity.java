package lt.braverix.monimoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.monimoto.android.R;

import lt.braverix.monimoto.rdb.KeyListAdapter;

/**
 * The device screen of devices that the newer home does not serve, and the key list ("standalone"
 * opens it for the current device from the settings): the device's name and its keys.
 */
public class MDeviceActivity extends BleParentActivity {

    private KeyListAdapter keysAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdevice);
        if (getIntent().hasExtra("id")) {
            deviceController.prepareDeviceById(getIntent().getIntExtra("id", -1));
        }
        if (deviceController.device == null || !deviceController.device.isValid()) {
            finish();
            return;
        }
        findViewById(R.id.addKeyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), AddKeyIntroActivity.class);
                intent.putExtra("pincode", "0000");
                intent.putExtra("deviceid", deviceController.device.realmGet$id().longValue());
                startActivityForResult(intent, 1001);
            }
        });
        showKeys();
    }

    void showKeys() {
        ((TextView) findViewById(R.id.deviceNameTextView)).setText(deviceController.device.realmGet$name());
        keysAdapter = new KeyListAdapter(deviceController.device.realmGet$keys());
        keysAdapter.context = this;
        ((ListView) findViewById(R.id.keysListView)).setAdapter(keysAdapter);
    }
}
