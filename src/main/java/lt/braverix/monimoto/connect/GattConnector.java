/*
 * Starts a GATT connection to a device with the Context given at construction; the caller owns the
 * returned BluetoothGatt and gets every link event through its callback.
 */
package lt.braverix.monimoto.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

/**
 * Opens a GATT connection to a device, over LE where the platform lets the transport be chosen.
 */
public class GattConnector {

    private Context context;

    public GattConnector(Context context) {
        this.context = context;
    }

    public BluetoothGatt connect(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        // TRANSPORT_LE and the four-argument connectGatt exist only from API 23 (M), so older
        // platforms choose the transport themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        }
        return device.connectGatt(context, autoConnect, callback);
    }
}
