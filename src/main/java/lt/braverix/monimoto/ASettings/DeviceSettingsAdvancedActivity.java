/*
 * Edits a device's timing settings: three ping intervals and the start and stop movement times,
 * each chosen from a fixed spinner list. Every spinner has a label array and a value array of the
 * same length, and a spinner position indexes both. onCreate loads the Device2 row, selects its
 * stored values and connects. When the link is ready the device is asked for its current values,
 * which overwrite the model, are written to the database and are selected again. Save copies the
 * selected values into the model and sends them, and the database is updated and the screen closed
 * only on a 0x7b reply.
 */
package lt.braverix.monimoto.ASettings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.monimoto.android.R;

import java.util.Arrays;
import java.util.Map;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.IconListAdapter;
import lt.braverix.monimoto.db.Device2;
import lt.braverix.monimoto.db.DeviceDatabaseHelper;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.common.Level;

public class DeviceSettingsAdvancedActivity extends BleParentActivity implements AdapterView.OnItemSelectedListener {
    Button saveButton;
    Button cancelButton;

    Long deviceId;
    DeviceDatabaseHelper dbHelper;
    Device2 settingsModel;

    Spinner normalPingSpinner;
    Spinner pasivePingSpinner;
    Spinner activePingSpinner;
    Spinner startMovingTimeSpinner;
    Spinner stopMovingTimeSpinner;


    /**
     * Normal ping values are minutes: 1440 = 24 × 60 for "1 day", 7200 for 5 days, up to 57600 for
     * 40 days.
     */
    String[] normalPingLabels = {"1 day", "5 days", "10 days", "15 days", "20 days", "30 days", "40 days"};
    Integer[] normalPingValues = {1440, 7200, 14400, 21600, 28800, 43200, 57600};
    /**
     * Minutes, index-aligned with the labels; for example position 4 gives 60 for "1 hour".
     */
    String[] pasivePingLabels = {"20 minutes", "25 minutes", "30 minutes", "45 minutes", "1 hour", "2 hours"};
    Integer[] pasivePingValues = {20, 25, 30, 45, 60, 120};
    String[] activePingLabels = {"5 minutes", "10 minutes", "15 minutes", "20 minutes", "25 minutes", "30 minutes"};
    Integer[] activePingValues = {5, 10, 15, 20, 25, 30};
    /**
     * Start and stop movement times are seconds; for example "1 minute" maps to 60 and "5 minutes"
     * to 300.
     */
    String[] startMovingTimeLabels = {"1 second", "3 seconds", "5 seconds", "10 seconds", "15 seconds", "20 seconds", "30 seconds", "45 seconds", "1 minute"};
    Integer[] startMovingTimeValues = {1, 3, 5, 10, 15, 20, 30, 45, 60};
    String[] stopMovingTimeLabels = {"15 seconds", "20 seconds", "30 seconds", "45 seconds", "1 minute", "2 minutes", "3 minutes", "4 minutes", "5 minutes"};
    Integer[] stopMovingTimeValues = {15, 20, 30, 45, 60, 120, 180, 240, 300};


    private void setupButtons() {
        saveButton = (Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model is updated before the write, so these values sit in memory whether or
                // not anything is sent.
                settingsModel.normalPingTimeout = normalPingValues[normalPingSpinner.getSelectedItemPosition()];
                settingsModel.stillPingTimeout = pasivePingValues[pasivePingSpinner.getSelectedItemPosition()];
                settingsModel.movingPingTimeout = activePingValues[activePingSpinner.getSelectedItemPosition()];
                settingsModel.startMovementTime = startMovingTimeValues[startMovingTimeSpinner.getSelectedItemPosition()];
                settingsModel.stopMovementTime = stopMovingTimeValues[stopMovingTimeSpinner.getSelectedItemPosition()];

                // With no bleManager the new values stay in memory only; nothing is sent or saved.
                if (bleManager != null) {
                    // shortValue keeps the low 16 bits: values up to 32767 pass unchanged, while
                    // 43200 and 57600 come out as -22336 and -7936 with the same bit pattern. The
                    // trailing fixed arguments are identical on every save.
                    bleManager.saveSettings(settingsModel.pin, settingsModel.normalPingTimeout.shortValue(), settingsModel.stillPingTimeout.shortValue(),
                            settingsModel.movingPingTimeout.shortValue(), settingsModel.startMovementTime.shortValue(), settingsModel.stopMovementTime.shortValue(), (short)0, (byte)0, (byte)0xff);
                }
            }
        });
        cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends nothing and leaves through the usual back transition.
                onBackPressed();
            }
        });
    }

    @Override
    public void onPreparationFinished(boolean ready) {
        Log.i("BLECPA", "child device preparationFinished");
        if (ready) {
            // The device is queried only once the link reports ready; if preparation fails nothing
            // is requested and the stored values stay selected.
            bleManager.requestAdvancedSettings(settingsModel.pin);
        }
    }

    /**
     * Explicitly listen to BLE/CMD Timeouts
     *
     * @param xl ExtendedLevel
     */
    @Override
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(ExtendedLevel xl) {
        // Both branches only dismiss the dialog and show a message; the model and spinner
        // selections are left as they were.
        if (xl.value == Level.CONNECTION_TIMEOUT) {
            Log.d("mBus", "MDeviceActivity onTBTimeout BLE");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showSnackbarShort("Bluetooth Communication Timeout. Please, try again.");
        } else {
            Log.d("mBus", " onTBTimeout CMD");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showSnackbarShort("Monimoto Communication Timeout. Please, try again.");
        }
    }

    @Override
    public void processSuccessfulCommand(Map params) {
        Log.i("GeneralActivity", "processSuccessfulCommand");
        // this is callback routing parser
        Integer command = (Integer) params.get("command");
        // byteValue compares the low 8 bits of the code; 0x76 and 0x7b are below 0x80, so plain
        // int literals match.
        if (command.byteValue() == 0x76) {
            Log.i("MDeviceActivity", "processSuccessfulCommand 0x76");
            // Each cast assumes an Integer under these keys. The device values replace the model's
            // before it is saved and the spinners are refreshed, so the screen and the database
            // show the same values.
            settingsModel.normalPingTimeout = (Integer) params.get("normalping");
            settingsModel.stillPingTimeout = (Integer) params.get("stillping");
            settingsModel.movingPingTimeout = (Integer) params.get("movingping");
            settingsModel.startMovementTime = (Integer) params.get("starttime");
            settingsModel.stopMovementTime = (Integer) params.get("stoptime");
            // write to db
            settingsModel.save(dbHelper);
            // set view refresh
            refreshSpinnerSelections();
        } else if (command.byteValue() == 0x7b) {
            Log.i("MDeviceActivity", "processSuccessfulCommand 0x7B");
            // Saves the values copied in by the save click, so the database changes only after the
            // device confirms the write.
            settingsModel.save(dbHelper);
            // close this
            Bundle conData = new Bundle();
            // The caller receives RESULT_OK with "param_result" and the device title in the
            // extras.
            Intent intent = new Intent();
            conData.putString("param_result", "Save ok.");
            conData.putString("devicename", settingsModel.title);
            intent.putExtras(conData);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    public void refreshSpinnerSelections() {
        int pos;
        // indexOf compares with equals, so boxed Integers match by value; for example a stored
        // stillPingTimeout of 45 gives position 3, and a value missing from the table gives -1.
        pos = Arrays.asList(normalPingValues).indexOf(settingsModel.normalPingTimeout);
        // Passing false selects the item without animation.
        normalPingSpinner.setSelection(pos, false);

        pos = Arrays.asList(pasivePingValues).indexOf(settingsModel.stillPingTimeout);
        pasivePingSpinner.setSelection(pos, false);

        pos = Arrays.asList(activePingValues).indexOf(settingsModel.movingPingTimeout);
        activePingSpinner.setSelection(pos, false);

        pos = Arrays.asList(startMovingTimeValues).indexOf(settingsModel.startMovementTime);
        startMovingTimeSpinner.setSelection(pos, false);

        pos = Arrays.asList(stopMovingTimeValues).indexOf(settingsModel.stopMovementTime);
        stopMovingTimeSpinner.setSelection(pos, false);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings_advanced);

        // -1 when the intent carries no "id" extra.
        deviceId = getIntent().getLongExtra("id", -1);

        dbHelper = new DeviceDatabaseHelper(this);
        // The model is loaded before the buttons and spinners so the first refresh has stored
        // values to show.
        settingsModel = new Device2(deviceId, dbHelper);

        setupButtons();
        // setup spinners
        normalPingSpinner = (Spinner) findViewById(R.id.normalPingSpinner);
        normalPingSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, normalPingLabels, null));
        normalPingSpinner.setOnItemSelectedListener(this);
        pasivePingSpinner = (Spinner) findViewById(R.id.pasivePingSpinner);
        pasivePingSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, pasivePingLabels, null));
        pasivePingSpinner.setOnItemSelectedListener(this);
        activePingSpinner = (Spinner) findViewById(R.id.activePingSpinner);
        activePingSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, activePingLabels, null));
        activePingSpinner.setOnItemSelectedListener(this);
        startMovingTimeSpinner = (Spinner) findViewById(R.id.startMovingTimeSpinner);
        startMovingTimeSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, startMovingTimeLabels, null));
        startMovingTimeSpinner.setOnItemSelectedListener(this);
        stopMovingTimeSpinner = (Spinner) findViewById(R.id.stopMovingTimeSpinner);
        stopMovingTimeSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, stopMovingTimeLabels, null));
        stopMovingTimeSpinner.setOnItemSelectedListener(this);

        // connect and return to onPreparationFinished
        if (bleManager != null)
            bleManager.connect(settingsModel.address, this);

        // use actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after all five adapters are set, because the positions refer to their items; a 0x76
        // reply refreshes the selections again.
        refreshSpinnerSelections();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Log.i("selected", String.valueOf(i));

        // Selection changes are only logged; the save click reads the positions directly.
        if (adapterView == pasivePingSpinner) {
            Log.i("SPINNER", "pasive Ping SPINNER");
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.i("Nothing selected", "NONE");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow reuses onBackPressed and its slide transition.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
