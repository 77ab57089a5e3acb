/*
 * Turns counters and single values into characteristic bytes and maps GATT status and
 * connection-state codes to readable names.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import lt.braverix.monimoto.BleIds;

/**
 * Characteristic values and readable names of GATT statuses and connection states.
 */
public class GattValues {

	public static byte[] encodeCounter(int counter) {
		// Four big-endian bytes, so 1 becomes 00 00 00 01.
		return BleIds.intToBytes(counter);
	}

	public static byte[] encodeValue(int value) {
		// Only the low byte is kept, so 300 becomes 0x2C.
		return new byte[]{(byte) value};
	}

	public static String statusName(int status) {
		switch (status) {
			case BluetoothGatt.GATT_SUCCESS:
				return "GATT_SUCCESS";
			case BluetoothGatt.GATT_FAILURE:
				return "GATT_FAILURE";
			default:
				// Codes other than success and failure are shown as numbers.
				return "status " + status;
		}
	}

	public static String stateName(int state) {
		switch (state) {
			case BluetoothProfile.STATE_CONNECTED:
				return "CONNECTED";
			case BluetoothProfile.STATE_CONNECTING:
				return "CONNECTING";
			case BluetoothProfile.STATE_DISCONNECTING:
				return "DISCONNECTING";
			case BluetoothProfile.STATE_DISCONNECTED:
				return "DISCONNECTED";
			default:
				return "state " + state;
		}
	}
}
