/*
 * A picker that lists the user's devices and returns the tapped one to its caller.
 */
package lt.braverix.monimoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.monimoto.android.R;

/**
 * The user's devices. Choosing one returns RESULT_OK with its id as the int extra "devid".
 */
public class MainDeviceList extends BaseActivity {

    private DeviceListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_device_list);
        adapter = new DeviceListAdapter(this);
        ListView list = (ListView) findViewById(R.id.deviceListView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The stored id is narrowed to an int before it goes into the result.
                result.putExtra("devid", adapter.getDevice(position).realmGet$id().intValue());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, not only on create, so devices added or removed on
        // other screens appear.
        adapter.reloadDevices();
    }
}
