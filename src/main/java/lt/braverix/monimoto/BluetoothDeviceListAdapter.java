/*
 * Backs a list of Bluetooth devices, one row per device, each labelled with the device name or an
 * unknown-device string. addDevice skips a device that equals one already listed. Neither
 * addDevice nor clearDevices notifies the list, so callers must call notifyDataSetChanged
 * afterwards.
 */
package lt.braverix.monimoto;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.monimoto.android.R;

import java.util.ArrayList;

public class BluetoothDeviceListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<BluetoothDevice> devices;
    private LayoutInflater inflater;

    public BluetoothDeviceListAdapter(Context context) {
        super();
        this.context = context;
        this.devices = new ArrayList<>();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    public void clearDevices() {
        devices.clear();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // General ListView optimization code.
        if (view == null) {
            // A recycled row is reused as is, and only its label is rewritten below.
            view = inflater.inflate(R.layout.choosedevicelistitem, null);
        }
        TextView deviceName = (TextView) view.findViewById(R.id.textView);
        BluetoothDevice device = devices.get(i);
        final String name = device.getName();
        // A null or empty name falls back to the unknown_device string resource.
        if (name != null && name.length() > 0)
            deviceName.setText(name);
        else
            deviceName.setText(R.string.unknown_device);
        return view;
    }
}
