/*
 * Feeds IconListAdapter two fixed labels, Moto and Car, with the device-type row layout and 0 for
 * each.
 */
package lt.braverix.monimoto;

import android.content.Context;

import com.monimoto.android.R;

public class DeviceTypeAdapter extends IconListAdapter {

    public DeviceTypeAdapter(Context context) {
        super(context, R.layout.devicetypeddpicturelistitem, new String[]{"Moto", "Car"}, new Integer[]{0, 0});
    }

}
