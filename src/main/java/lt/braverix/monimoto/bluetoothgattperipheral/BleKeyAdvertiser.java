/*
 * Broadcasts an AES-encrypted 16-byte payload as non-connectable BLE service data. setDeviceId and
 * setSharedKey must come before initialize, which allocates the payload, seeds it with the device
 * id tail and builds the advertise settings. startAdvertising refills the payload with a fresh
 * timestamp, random bytes and checksum, encrypts it with the static shared key and starts the
 * broadcast. setInputText writes two bytes into the payload and restarts the broadcast through
 * refreshAdvertisement. The advertising flag is written by start, stop and the callback, and
 * getStatus reads it.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.security.SecureRandom;

import lt.braverix.monimoto.BleIds;
import lt.braverix.monimoto.MonimotoMessages;
import lt.braverix.monimoto.crypto.KeyDecoder;

public class BleKeyAdvertiser {



    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;
    private String deviceId;
    AdvertiseSettings advertiseSettings;
    private String inputText;
    byte[] deviceIdBytes;
    private byte[] encodedData;
    private byte [] payload;
	private static byte[] sharedKey;

    /**
     * Payload layout: bytes 0 to 5 are the last six device id bytes, 6 to 9 the Unix time in
     * seconds, 10 and 11 the input bytes, 12 and 13 random, 14 and 15 the checksum. Needs payload
     * from initialize and at least six bytes in deviceIdBytes, otherwise it throws.
     */
    private void fillPayload() {
        payload[0] =  deviceIdBytes[deviceIdBytes.length -6];
        payload[1] = deviceIdBytes[deviceIdBytes.length - 5];
        payload[2] = deviceIdBytes[deviceIdBytes.length - 4];
        payload[3] = deviceIdBytes[deviceIdBytes.length - 3];
        payload[4] = deviceIdBytes[deviceIdBytes.length - 2];
        payload[5] = deviceIdBytes[deviceIdBytes.length - 1];
        // Seconds since the epoch cast to int, split into four bytes in the order
        // BleIds.intToBytes gives.
        byte [] ts = BleIds.intToBytes((int) (System.currentTimeMillis() / 1000L));
        payload[6] = ts[0];
        payload[7] = ts[1];
        payload[8] = ts[2];
        payload[9] = ts[3];
        SecureRandom random = new SecureRandom();
        byte [] randomBytes = new byte[4];
        random.nextBytes(randomBytes);
        payload[12] = randomBytes[0];
        payload[13] = randomBytes[1];
        // Runs after bytes 0 to 13 are written, so the checksum covers this call's timestamp,
        // input bytes and random bytes.
        byte[] csum = BleIds.checksum(KeyDecoder.checksumRange(payload, (byte) 0, (byte) 13));
        payload[14] = csum[0];
        payload[15] = csum[1];


    }
    public void refreshAdvertisement() {
        fillPayload();
        // Stops first so that the same callback can be used for the new start. A start while still
        // running is reported as ADVERTISE_FAILED_ALREADY_STARTED.
        stopAdvertising();
		startAdvertising();
    }

    /**
     * value is hex and must decode to at least two bytes; for example "0A1B" puts 0x0A at offset
     * 10 and 0x1B at 11. A null value keeps the previous bytes but still restarts. Needs
     * initialize first, because payload must exist.
     */
    public void setInputText(String value) {
        inputText = value;
        if(value != null) {
            byte[] inputData = MonimotoMessages.hexToBytes(inputText);
            payload[10] = inputData[0];
            payload[11] = inputData[1];
        }
        refreshAdvertisement();
    }

    /**
     * Returns "" before the first encryption and after a failed one, because startAdvertising
     * stores null on failure.
     */
    public String getEncodedData() {
        if(encodedData != null) {
            return MonimotoMessages.toHex(encodedData);
        }else {
            return "";
        }
    }
    /**
     * Needs setDeviceId first: deviceIdBytes supplies bytes 0 to 5, and deviceId needs more than
     * eight characters for the name suffix. Returns false when there is no adapter or no
     * multiple-advertisement support. Bytes 10 and 11 stay zero until setInputText.
     */
    public boolean initialize(Service service) {

        bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        // note -- this can return null
        bluetoothAdapter = bluetoothManager.getAdapter();
        payload = new byte[16];
        payload[0] =  deviceIdBytes[deviceIdBytes.length -6];
        payload[1] = deviceIdBytes[deviceIdBytes.length - 5];
        payload[2] = deviceIdBytes[deviceIdBytes.length - 4];
        payload[3] = deviceIdBytes[deviceIdBytes.length - 3];
        payload[4] = deviceIdBytes[deviceIdBytes.length - 2];
        payload[5] = deviceIdBytes[deviceIdBytes.length - 1];
        payload[10] = 0;
        payload[11] = 0;
        if(bluetoothAdapter == null) {
            stopGattServer();
            return false;
        }
        bluetoothAdapter.setName("monimoto.sk." + deviceId.substring(8));
        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if(!bluetoothAdapter.isMultipleAdvertisementSupported()) {
            stopGattServer();
            return false;
        }

        // Non-connectable and with no timeout, so the broadcast runs until stopAdvertising.
        advertiseSettings  = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        return true;

    }
    private boolean advertising = false;
    /**
     * The only callback passed to start and stop, so stopAdvertising can end the broadcast that
     * startAdvertising began.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.w("BLEKEYAdvert", "Peripheral Advertise Failed: " + errorCode);
            advertising = false;
			String message = "unknown";
			if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
				message = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
			}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
				message = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
			}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
			// An advertisement is still running in this case, so the flag is set back to true.
			advertising = true;
				message = "ADVERTISE_FAILED_ALREADY_STARTED";
			}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
				message = "ADVERTISE_FAILED_DATA_TOO_LARGE";
			}else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
				message = "ADVERTISE_FAILED_INTERNAL_ERROR";
			}
            Log.d("BLEKEYAdvert","onFailure error:" + errorCode + " " +message);

        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i("BLEKEYAdvert", "Peripheral Advertise Started.");
			advertising = true;
			}
    };

    public String getStatus() {
        if (advertising == true) {
			return "Key is ON";
        }else {
			return "Key is OFF";
        }
    }

	/**
	 * Static, so all instances share the key. It must decode to 16, 24 or 32 bytes for AES,
	 * otherwise encrypt returns null.
	 */
	public void setSharedKey(String key) {
		sharedKey = MonimotoMessages.hexToBytes(key);
	}

	public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        deviceIdBytes = MonimotoMessages.hexToBytes(deviceId);
    }
    public void stopGattServer() {
        if (gattServer == null ) return;
        gattServer.close();
    }
    /**
     * Sets the flag before the result is known; onStartFailure clears it again unless the
     * broadcast is already running.
     */
    public void startAdvertising() {
        if(advertiser == null) {
            Log.d("BLEKEYAdvert","Startadvertising failed- no LEAdvertiser");
            advertising = false;
            return;
        }
        advertising = true;
        fillPayload();
		// A null or badly sized key makes encrypt return null, which leads to the branch that does
		// not advertise.
		encodedData = AesCipher.encrypt(sharedKey, payload);
        if(encodedData!= null) {
			// Carries only the ciphertext, as service data under BleIds.characteristicUuid, with
			// no name or TX power, so it fits in one advertisement.
			AdvertiseData data = new AdvertiseData.Builder()
					.setIncludeDeviceName(false)
					.setIncludeTxPowerLevel(false)
					.addServiceData(new ParcelUuid(BleIds.characteristicUuid), encodedData)
					.build();

			advertiser.startAdvertising(advertiseSettings, data, advertiseCallback);
		}else {
			Log.d("Broadcaster","encoded data 0 - not advertising");
			advertising = false;
		}
    }
    public void stopAdvertising() {
		if(advertiser == null) {
			Log.d("BLEKEYAdvert","no Le Advertiser");
			return;
		}
		advertiser.stopAdvertising(advertiseCallback);
		// Stopping has no callback, so the flag is cleared right away.
		advertising = false;

    }
}
