/*
 * Scans for Bluetooth keys through the inherited bleManager, lists them, and registers the one the
 * user taps. startScan clears the list, restarts the scan and shows a spinner for ten seconds, and
 * onIdle switches between the found-keys label and the searching view by row count. Tapping a row
 * stops the scan, derives a key type and default name from the advertised name, and asks
 * bleManager to add the key with the "pincode" extra. When the manager later reports command 0x77
 * as successful, processSuccessfulCommand returns RESULT_OK with the name, default name, key type
 * and address, and the activity finishes.
 */
package lt.braverix.monimoto;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.monimoto.android.R;

import java.util.Map;

public class KeyAddActivity extends BleParentActivity {


    /**
     * Holds the ten-second spinner timer; a new one is made on each startScan, and its callbacks
     * are cleared on a row tap and on Back.
     */
    Handler handler;
    BluetoothDeviceListAdapter deviceAdapter;
    Button cancelButton;
    Button rescanButton;
    TextView foundKeysTextView;
    View searchingView;
    ProgressBar scanSpinner;
    ListView deviceListView;
    BluetoothDevice selectedDevice;
    String defaultKeyName;
    int keyType;
    /**
     * Position of the tapped row, -1 until then; it is read again when the add succeeds, to fetch
     * the address.
     */
    int selectedIndex = -1;
    String pincode = "";

    private void setUpViews()
    {
        scanSpinner = (ProgressBar)findViewById(R.id.scanSpinner);

        cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rescanButton = (Button)findViewById(R.id.buttonRescan);
        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

    }

    @Override
    public void onIdle()
    {
        Boolean hasDevices = deviceAdapter.getCount() > 0 ;

        foundKeysTextView.setVisibility( hasDevices ? View.VISIBLE : View.GONE );
        searchingView.setVisibility( hasDevices ? View.GONE : View.VISIBLE );


    }

    @Override
    public void processSuccessfulCommand(Map data)
    {
        // Overridden to set address

        Log.i("KeyAddActivity", "processSuccessfulCommand");


        // Only command 0x77 ends the activity; any other successful command is logged and ignored.
        if ( ((Integer) data.get("command")).byteValue() == 0x77 ) {
            Log.i("MKeyListActivity", "processSuccessfulCommand 0x77");


            Bundle conData = new Bundle();
            Intent intent = new Intent();

            conData.putString("param_result", "OK");
            conData.putString("name", selectedDevice.getName());
            conData.putString("defaultkeyname", defaultKeyName);
            conData.putInt("keytype", keyType);
            // Taken from selectedIndex, so it is the same address that was passed to addKey in the
            // row tap.
            conData.putString("address", bleManager.getAddressNoColons(selectedIndex));
            intent.putExtras(conData);
            setResult(RESULT_OK, intent);

            finish();

        }



    }

    void startScan()
    {
        if ( bleManager != null ) {
            handler = new Handler();
            handler.removeCallbacksAndMessages(null);

            // The controller starts its list anew, so the rows start anew with it.
            deviceAdapter.clearDevices();
            deviceAdapter.notifyDataSetChanged();
            bleManager.startScan(this, deviceAdapter,true);

            scanSpinner.setVisibility(View.VISIBLE);
            rescanButton.setVisibility(View.INVISIBLE);

            // After 10,000 ms this only swaps the spinner for the rescan button; the scan itself
            // is stopped on a row tap or in onDestroy.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanSpinner.setVisibility(View.INVISIBLE);
                    rescanButton.setVisibility(View.VISIBLE);

                }
            },(1000*10));
        }
    }

    @Override
    public void onBackPressed() {

        // Drops the pending timer so that it does not run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onBackPressed();


        overridePendingTransition(R.anim.mini_push_in_top, R.anim.push_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_add);

        Intent intent = getIntent();
        pincode = intent.getStringExtra("pincode");


        foundKeysTextView = (TextView)findViewById(R.id.foundKeysTextView);
        searchingView = findViewById(R.id.searchingForKeysView);


        deviceAdapter = new BluetoothDeviceListAdapter(this);
        deviceListView = (ListView)findViewById(R.id.deviceListView);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setSelector(R.drawable.selectorchoose);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;

                // Stops the timer and the scan; the tapped position i is then used both for the
                // device and for its address.
                handler.removeCallbacksAndMessages(null);

                bleManager.stopScan();
                scanSpinner.setVisibility(View.GONE);

                selectedDevice = bleManager.getDeviceAt(i);
                Log.i("KEyAddActivity","Got device "+selectedDevice.getAddress()+" "+selectedDevice.getName()+" "+  String.valueOf(selectedDevice.getType())+" "+String.valueOf(selectedDevice.hashCode())+" "+selectedDevice.toString() );
                String address = bleManager.getAddressNoColons(i);
                Log.i("KeyAddActivity","DevAddress: "+address);


                String name = selectedDevice.getName();
                // The advertised name picks the type: "monimoto.mk…" or "mk…" gives 1 with the
                // localized default name, "monimoto.pk…" gives 2 named "Permanent", and anything
                // else gives 0; for example, "mk.A1" yields type 1.
                if ( name.startsWith("monimoto.mk") || name.startsWith("mk.")  ){
                    defaultKeyName = getString(R.string.key_default_name);
                    keyType = 1;
                } else if ( name.startsWith("monimoto.pk") ) {
                    defaultKeyName = "Permanent";
                    keyType = 2;
                } else {
                    defaultKeyName = getString(R.string.key_default_name);
                    keyType = 0;
                }

                // The result is not returned here; it follows when processSuccessfulCommand sees
                // command 0x77.
                bleManager.addKey(pincode,address,(byte)keyType);

            }
        });

        setUpViews();




        // Scanning begins as soon as the screen is built, after the views it toggles have been
        // found.
        startScan();


    }

    @Override
    protected void onDestroy() {
        Log.i("KeyAddActivity","Destroy");
        // Stopped here because leaving via Back does not stop the scan itself.
        if ( bleManager != null ) bleManager.stopScan();
        super.onDestroy();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
