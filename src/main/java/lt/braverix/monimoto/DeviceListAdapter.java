/*
 * Backs the device list with the Realm devices that DBHelper.devicesList returns, one row per
 * device. The constructor loads the list right away, and reloadDevices replaces the results and
 * notifies the view. Each row shows the device's name, profile image, key count,
 * last-communication text and status image. A cloud icon appears on devices that are not
 * BLE-connectable.
 */
package lt.braverix.monimoto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.monimoto.android.R;

import io.realm.RealmResults;

import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.db.DeviceDatabaseHelper;

public class DeviceListAdapter extends BaseAdapter {

    DeviceDatabaseHelper openHelper;
    SQLiteDatabase database;
    private Context context;
    private RealmResults<Device> devices;
    private DBHelper dbHelper;
    /**
     * Static, so every adapter shares the inflater set by the most recently constructed one.
     */
    private static LayoutInflater inflater = null;


    public DeviceListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.i("DeviceListAdapter", "DeviceListAdapter (context)");
        openHelper = new DeviceDatabaseHelper(context);
        database = openHelper.getReadableDatabase();
        openHelper.close();
        dbHelper = DBHelper.getInstance(this.context);
        reloadDevices();
    }


    /**
     * Rows are reached by index through this method; getItem and getItemId carry no per-row data.
     */
    public Device getDevice(int index) {
        return devices.get(index);
    }

    public void reloadDevices() {
        devices = dbHelper.devicesList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null result from devicesList counts as zero rows.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View deviceRow = convertView;
        if (deviceRow == null) {
            // A recycled row is refilled in full below, including the cloud icon's visibility, so
            // nothing from its previous device remains.
            deviceRow = inflater.inflate(R.layout.devicerow, null);
        }

        TextView nameTextField = (TextView) deviceRow.findViewById(R.id.nameTextField);

        Device device = devices.get(position);
        Log.d("KEEPBLE", device.realmGet$digitsUserid()+" clouddevice: " +device.realmGet$clouddevice().toString());
        nameTextField.setText(device.realmGet$name());
        ImageView smartKeyImageView = (ImageView) deviceRow.findViewById(R.id.smartKeyImageView);

        int image = device.getProfileImageId();
        smartKeyImageView.setImageResource(image);

        ImageView cloudImageView = (ImageView) deviceRow.findViewById(R.id.cloudImageView);

        // Visibility is set in both branches because a recycled row may carry the other state.
        if (device.isBleConnectable()) {
            cloudImageView.setVisibility(View.GONE);
        } else {
            cloudImageView.setVisibility(View.VISIBLE);
        }
        TextView lastCommunicationTextView = (TextView) deviceRow.findViewById(R.id.lastCommunicationTextView);

        TextView keyCountTextView = (TextView) deviceRow.findViewById(R.id.keyCountTextView);
        keyCountTextView.setText(device.activeKeyCountString(context));

        lastCommunicationTextView.setText(device.lastCommunicationString(context));
        ImageView statusImageView = (ImageView) deviceRow.findViewById(R.id.statusImageView);
        statusImageView.setImageResource(device.getDeviceListStatusImageName());
        return deviceRow;
    }

}
