/*
 * Runs a connectable GATT server with one service and one characteristic, and advertises the
 * adapter name. onResume checks Bluetooth, LE and multi-advertising support, names the adapter,
 * opens the server, adds the service, starts advertising and starts a loop that sends a
 * notification every two seconds. A 20-byte write is checked by KeyDecoder; a valid key replaces
 * keyBytes and is pushed to every connected device. onPause first pushes a zeroed key through
 * stopAdvertising and then closes the server. keyBytes and counter are guarded by lock, and
 * connectedDevices is a copy-on-write list because GATT callbacks and handler tasks both use it.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.monimoto.android.R;

import java.util.concurrent.CopyOnWriteArrayList;

import lt.braverix.monimoto.BleIds;
import lt.braverix.monimoto.crypto.KeyDecoder;

public class PeripheralActivity extends Activity {

	Button disconnectButton;
	private BluetoothLeAdvertiser advertiser;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGattServer gattServer;
	private String androidId;
	private CopyOnWriteArrayList<BluetoothDevice> connectedDevices;

	private int counter;
	private byte keyBytes[];


	/**
	 * Returns the stored array itself under the lock, not a copy.
	 */
	private byte[] getKey() {
		synchronized (lock) {
			return keyBytes;
		}
	}

	/**
	 * Encodes counter while holding the lock, so it reads a consistent value.
	 */
	private byte[] currentValue() {
		synchronized (lock) {
			return GattValues.encodeCounter(counter);
		}
	}

	/**
	 * Needs gattServer to be open. The characteristic accepts reads, writes with and without a
	 * response, and notifications. addService completes asynchronously and reports to
	 * onServiceAdded.
	 */
	private void setupService() {
		BluetoothGattService service = new BluetoothGattService(BleIds.serviceUuid,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleIds.characteristicUuid,
				BluetoothGattCharacteristic.PROPERTY_READ |
						BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
						BluetoothGattCharacteristic.PROPERTY_WRITE |
						BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ |
						BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		gattServer.addService(service);
	}

	/**
	 * Reposts itself every 2000 ms, at 0 s, 2 s, 4 s and so on, until closeGattServer removes it
	 * from the handler.
	 */
	private Runnable periodicNotifier = new Runnable() {
		@Override
		public void run() {
			notifyConnectedDevices();
			handler.postDelayed(this, 2000);
		}
	};

	/**
	 * All devices share one characteristic object, so its value is set again before each
	 * notification. With indicate false the notification is sent without a confirmation.
	 */
	private void notifyConnectedDevices() {
		for (BluetoothDevice device : connectedDevices) {
			BluetoothGattCharacteristic c = gattServer.getService(BleIds.serviceUuid)
					.getCharacteristic(BleIds.characteristicUuid);
			c.setValue(currentValue());
			boolean indicate = false;
			gattServer.notifyCharacteristicChanged(device, c, indicate);
		}
	}
	private void notifyKeyChanged() {
		for (BluetoothDevice device : connectedDevices) {
			BluetoothGattCharacteristic c = gattServer.getService(BleIds.serviceUuid)
					.getCharacteristic(BleIds.characteristicUuid);
			c.setValue(getKey());
			Log.d("GATSERVER","notifying connected device");
			boolean indicate = false;
			gattServer.notifyCharacteristicChanged(device, c, indicate);
		}
	}
	/**
	 * Installs 20 zero bytes, the same size as a decoded key, and pushes them to every connected
	 * device. Used by the disconnect button and by stopAdvertising.
	 */
	private void resetKey() {
		setKey(new byte[20]);
		for (BluetoothDevice device : connectedDevices) {
			BluetoothGattCharacteristic c = gattServer.getService(BleIds.serviceUuid)
					.getCharacteristic(BleIds.characteristicUuid);
			c.setValue(getKey());
			Log.d("GATSERVER","notifying connected device ot Disconnect");
			boolean indicate = false;
			gattServer.notifyCharacteristicChanged(device, c, indicate);
		}
	}
	private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
			Log.i("PeripheralActivity", "onCharacteristicReadRequest " + characteristic.getUuid().toString());
			// A read always gets GattValues.encodeValue(123) at offset 0, not the key or the
			// counter. Reads of any other UUID get GATT_FAILURE.
			if (BleIds.characteristicUuid.equals(characteristic.getUuid())) {
				gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
						GattValues.encodeValue(123));
				return;
			}
			gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
				BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset,
					value);
			Log.i("PeripheralActivity", "onCharacteristicWriteRequest " + characteristic.getUuid().toString());
			if (BleIds.characteristicUuid.equals(characteristic.getUuid())) {
				KeyDecoder decoder = new KeyDecoder();
				Log.d("writrequest","PERIPJERAL size "+String.valueOf(value.length));
				// Only 20-byte values are decoded. Other lengths skip decoding and still get a
				// success response when one is asked for.
				if (value.length == 20) {
					byte[] k = new byte[20];
					if (decoder.decode(value, k) == KeyDecoder.INVALID_KEY) {
						Log.d("PeripheralActivity","PERIPHERAL writerequest invalid key");
						// Sends the failure response even when responseNeeded is false, and
						// returns before the success response.
						gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, value);
						return;
					} else {
						Log.d("PeripheralActivity","PERIPHERAL writerequest VALID key");
						// k is passed to decode and then stored as the new key. It is pushed at
						// once to every connected device, including the writer.
						setKey(k);
						notifyKeyChanged();
					}
				}
				if (responseNeeded) {
					Log.d("PeripheralActivity","Response needed");
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
				}
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			super.onConnectionStateChange(device, status, newState);
			Log.i("PeripheralActivity", "onConnectionStateChange " + device.getName() + " "
					+ GattValues.statusName(status) + " " + GattValues.stateName(newState));
			// Connecting and disconnecting states are ignored; only fully connected devices
			// receive notifications.
			if (newState == BluetoothGatt.STATE_CONNECTED)
				connectedDevices.add(device);
			else if (newState == BluetoothGatt.STATE_DISCONNECTED)
				connectedDevices.remove(device);
		}

		@Override
		public void onNotificationSent(BluetoothDevice device, int status) {
			Log.d("PeripheralActivity", "NotificationSent " + device.getName() + " - " + Integer.toString(status));
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			Log.d("PeripheralActivity", "ServiceAdded - " + Integer.toString(status));
		}
	};

	private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
		@Override
		public void onStartFailure(int errorCode) {
			Log.w("PeripheralActivity", "onFailure error:" + errorCode + " " +
					(errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED ?
							"ADVERTISE_FAILED_FEATURE_UNSUPPORTED" :
							errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ?
									"ADVERTISE_FAILED_TOO_MANY_ADVERTISERS" :
									errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED ?
											"ADVERTISE_FAILED_ALREADY_STARTED" :
											errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE ?
													"ADVERTISE_FAILED_DATA_TOO_LARGE" :
													errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR ?
															"ADVERTISE_FAILED_INTERNAL_ERROR" : "unknown"));
			// Advertise callbacks can arrive off the main thread, so the title is updated through
			// setStatus.
			setStatus("GATT Server Error " + errorCode);
		}

		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			Log.i("PeripheralActivity", "Peripheral Advertise Started.");
			setStatus("GATT Server Ready");
		}
	};

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity, which is the main thread.
	 */
	private Handler handler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		setContentView(R.layout.peripheral_activity);
		// Starts as 20 zero bytes, the same value resetKey installs.
		keyBytes = new byte[20];
		connectedDevices = new CopyOnWriteArrayList<BluetoothDevice>();

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();


		disconnectButton = (Button)findViewById(R.id.buttonDisconnect);
		disconnectButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				    resetKey();
			}

		});
		// We sanity check isEnabled in onResume(), so it isn't done here
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopAdvertising();
		closeGattServer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When there is no adapter or Bluetooth is off, the activity asks the system to enable it
		// and finishes; the next start checks again.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
			finish();
		} else {
			// Check for Bluetooth LE Support.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
				Toast.makeText(this, "No Advertising Support.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// ANDROID_ID must have more than eight characters. The suffix after the eighth
			// character becomes part of the name that startAdvertising puts in the advertisement.
			bluetoothAdapter.setName("monimoto.sk." + androidId.substring(8));
			advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
			// The server is opened and the service added before advertising and before the
			// notifier starts, because notifyConnectedDevices calls gattServer.getService.
			gattServer = bluetoothManager.openGattServer(this, gattServerCallback);
			setupService();
			startAdvertising();
			handler.post(periodicNotifier);
		}
	}

	/** Synchronized set */
	private void setKey(byte[] key) {
		synchronized (lock) {
			keyBytes = key;
		}
	}

	/**
	 * Guards keyBytes and counter. Instance initializers run before any method can be called, so
	 * declaring it after its first use is harmless.
	 */
	private Object lock = new Object();

	private void closeGattServer() {
		// Removed first so that the notifier cannot run against a closed server.
		handler.removeCallbacks(periodicNotifier);
		if (gattServer == null)
			return;
		gattServer.close();
	}
	private void startAdvertising() {
		if (advertiser == null) {

			return;
		}
		// Connectable, low power and with no timeout. The device name is included so that scanners
		// see the name set in onResume.
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
				.setConnectable(true)
				.setTimeout(0)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
				.build();
		AdvertiseData data = new AdvertiseData.Builder()
				.setIncludeDeviceName(true)
				.setIncludeTxPowerLevel(false)
				.build();
		advertiser.startAdvertising(settings, data, advertiseCallback);
	}

	private void stopAdvertising() {
		if (advertiser == null) return;
		    // Pushes the zeroed key while the server is still open; this is why onPause calls this
		    // method before closeGattServer.
		    resetKey();
			Log.d("PeripheralActivity","Stopping advertising");
			advertiser.stopAdvertising(advertiseCallback);

	}
	/**
	 * Posts the title change to the handler so that it runs on the main thread.
	 */
	private void setStatus(final String status) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setTitle(status);
			}
		});
	}
}
