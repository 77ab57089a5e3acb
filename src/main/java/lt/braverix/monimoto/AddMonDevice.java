package lt.braverix.monimoto;

import android.os.Bundle;
import android.widget.ListView;

import com.monimoto.android.R;

/**
 * Adds a new device: scans for devices nearby. "smartkey" is 1 when the phone is to be the key.
 */
public class AddMonDevice extends BleParentActivity {

    private BluetoothDeviceListAdapter deviceAdapter;
    private int smartKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mon_device);
        smartKey = getIntent().getIntExtra("smartkey", 0);
        deviceAdapter = new BluetoothDeviceListAdapter(this);
        ((ListView) findViewById(R.id.deviceListView)).setAdapter(deviceAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleManager.checkBluetooth(this)) {
            bleManager.startScan(this, deviceAdapter, false);
        }
    }
}
