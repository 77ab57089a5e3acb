/*
 * Activity that broadcasts a non-connectable BLE advertisement with 20 bytes of manufacturer data
 * under id 123, whose first four bytes carry a counter. The switch calls enableAdvertising or
 * disableAdvertising. enableAdvertising checks the adapter and its support, renames the adapter,
 * starts advertising and schedules one update after 10 s. Each update, from that timer or from the
 * button, writes the counter, increments it and restarts advertising so the new bytes take effect.
 * The advertiser field is the on/off state: while it is null, start and stop do nothing.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.monimoto.android.R;

import lt.braverix.monimoto.BleIds;

public class BLEDynamicAdvertiser extends Activity {

  Button changeDataButton;
  TextView advDataText;

  Switch advertiseSwitch;

  private BluetoothGattServer gattServer;

  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothLeAdvertiser advertiser;


  AdvertiseSettings advertiseSettings;

  /**
   * Starts at 1. The text view shows the value after the increment, so the first update advertises
   * 1 and displays 2.
   */
  private int counter;

  /**
   * Only bytes 0 to 3 ever change; bytes 4 to 19 stay zero.
   */
  private byte[] manufacturerData;

  private String androidId;

  private android.os.Handler handler;
  /**
   * Posted once by enableAdvertising and never re-posted, so the timed update fires a single time.
   */
  private Runnable updateRunnable = new Runnable() {
    @Override
    public void run() {
      updateAdvertisingData();
    }
  };


  /**
   * The same instance is passed to stopAdvertising, which is how the system identifies the
   * advertisement to stop.
   */
  private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
    }

    @Override
    public void onStartFailure(int errorCode) {
      String result = "unknown";

      switch(errorCode){
        case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
          result = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
          break;
        case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
          result = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
          break;
        case ADVERTISE_FAILED_ALREADY_STARTED:
          result = "ADVERTISE_FAILED_ALREADY_STARTED";
          break;
        case ADVERTISE_FAILED_DATA_TOO_LARGE:
          result = "ADVERTISE_FAILED_DATA_TOO_LARGE";
          break;
        case ADVERTISE_FAILED_INTERNAL_ERROR:
          result = "ADVERTISE_FAILED_INTERNAL_ERROR";
          break;
      }


      Log.w("DynamicAdvertiser", "onFailure error:" + errorCode+" "+result);
    }
  };


  private void updateAdvertisingData(){
    // Only the first four bytes of the 20-byte payload change, so intToBytes must return at least
    // four bytes.
    byte[] counterBytes = BleIds.intToBytes(counter);
    manufacturerData[0] = counterBytes[0];
    manufacturerData[1] = counterBytes[1];
    manufacturerData[2] = counterBytes[2];
    manufacturerData[3] = counterBytes[3];

    counter++;

    // The AdvertiseData is built inside startAdvertising, so new bytes only go on air after a stop
    // and restart.
    stopAdvertising();
    startAdvertising();

    advDataText.setText(Integer.toString(counter));
  }

  private void buildSettings(){
    // Timeout 0 keeps advertising running until it is stopped; the lowest transmit power limits
    // the range.
    AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(false)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW);

    advertiseSettings = settingsBuilder.build();
  }

  private void stopGattServer() {
    // Removes the pending update first, so it cannot restart advertising after disable.
    handler.removeCallbacks(updateRunnable);
    if (gattServer == null) return;
    gattServer.close();
  }

  private void startAdvertising() {
    // Calls made before enableAdvertising has succeeded, or after disableAdvertising, do nothing.
    if(advertiser == null) return;
    AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addManufacturerData(123, manufacturerData);


    advertiser.startAdvertising(advertiseSettings, dataBuilder.build(), advertiseCallback);
  }

  private void stopAdvertising(){
    if (advertiser == null) return;
    advertiser.stopAdvertising(advertiseCallback);
  }


  void enableAdvertising(){
    // Each failed check closes the activity. When Bluetooth is off, the system enable prompt is
    // launched first.
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivity(enableBtIntent);
      finish();
      return;
    }

    // Check for advertising support. Not all devices are enabled to advertise
    // Bluetooth LE data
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

      // Uses the ANDROID_ID from its ninth character onward; substring throws if the id is shorter
      // than eight characters.
      bluetoothAdapter.setName("acme.sk."+androidId.substring(8));
    advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

    buildSettings();
    startAdvertising();
    handler.postDelayed(updateRunnable, 10*1000);
  }

  /**
   * Stopping must come before advertiser is nulled, because stopAdvertising does nothing once it
   * is null.
   */
  void disableAdvertising(){
    stopAdvertising();
    stopGattServer();
    advertiser = null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bledynamic_advertiser);

    // The no-argument Handler is bound to the looper of the creating thread, here the main thread,
    // so updates run on the UI thread.
    handler = new android.os.Handler();

    changeDataButton = (Button) findViewById(R.id.buttonChangeAdvertisingData);
    changeDataButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        updateAdvertisingData();
      }
    });

    advDataText = (TextView) findViewById(R.id.textViewAdvData);

    advertiseSwitch = (Switch) findViewById(R.id.switchDynAdvertise);

    advertiseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked){
          enableAdvertising();
        }else{
          disableAdvertising();
        }
      }
    });

    bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();

    counter = 1;

    manufacturerData = new byte[20];
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    // Stops advertising and drops any pending update before the activity is torn down.
    disableAdvertising();
    super.onDestroy();
  }
}
