/*
 * Changes a device's four-character PIN over Bluetooth. onCreate loads the Device2 row, shows its
 * stored PIN and connects, and nothing is requested from the device when the link is ready. Save
 * validates the two entries, keeps the new PIN in newPin and sends it together with the old one.
 * Only when the device answers with command 0x7c is newPin put into the model, written to the
 * database and returned to the caller before the screen closes.
 */
package lt.braverix.monimoto.ASettings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.db.Device2;
import lt.braverix.monimoto.db.DeviceDatabaseHelper;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.common.Level;

public class DeviceSettingsChangepinActivity extends BleParentActivity {
    Button saveButton;
    Button cancelButton;

    Long deviceId;
    TextView pinTextView;
    EditText newPinEditText;
    EditText newPinEditText2;
    DeviceDatabaseHelper dbHelper;
    Device2 settingsModel;
    /**
     * Holds the validated PIN between the save click and the device's confirming reply; null until
     * a save passes validation.
     */
    private String newPin;


    private void setupButtons() {
        saveButton = (Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPin1 = newPinEditText.getText().toString();
                String newPin2 = newPinEditText2.getText().toString();

                // Length is checked before equality, so entries "123" and "123" get the 4-digit
                // message rather than the match message.
                if (newPin1.length() != 4 || newPin2.length() != 4) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Pin must be 4 digits!",
                            Snackbar.LENGTH_LONG).setAction("Action", null);
                    snackbar.show();
                } else if (!newPin1.equals(newPin2)) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Pins don't match!",
                            Snackbar.LENGTH_LONG).setAction("Action", null);
                    snackbar.show();
                } else {
                    // Stored before sending because the reply handler reads it to update the
                    // model.
                    newPin = newPin1;
                    if (bleManager != null) {
                        // The PIN from the database goes first and the new one second; with no
                        // bleManager nothing is sent.
                        bleManager.savePin(settingsModel.pin, newPin);
                    }
                }
            }
        });
        cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPreparationFinished(boolean ready) {
        // Only logs; this screen works from the PIN in the database and asks the device for
        // nothing.
        Log.i("BLECPA", "child device preparationFinished");
    }

    /**
     * Explicitly listen to BLE/CMD Timeouts
     *
     * @param xl ExtendedLevel
     */
    @Override
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(ExtendedLevel xl) {
        // Both branches dismiss any dialog and show a message; newPin keeps its value, so a later
        // 0x7c reply would still apply it.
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
        Log.i("PinSettings", "processSuccessfulCommand");
        // this is callback routing parser
        Integer command = (Integer) params.get("command");
        // Any other command code is ignored here.
        if (command.byteValue() == 0x7c) {
            Log.i("MDeviceActivity", "processSuccessfulCommand 0x7C");
            // The model takes the new PIN only after the device confirms, so without a 0x7c reply
            // the stored PIN stays unchanged.
            settingsModel.pin = newPin;
            // write to db
            settingsModel.save(dbHelper);
            // close this
            Bundle conData = new Bundle();
            Intent intent = new Intent();
            conData.putString("param_result", "Save ok.");
            // The caller receives the new PIN under "pin" with RESULT_OK.
            conData.putString("pin", settingsModel.pin);
            intent.putExtras(conData);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void showCurrentPin() {
        // Reads the PIN from the model, so settingsModel and pinTextView must both be set first,
        // as onCreate does before calling it.
        pinTextView.setText(settingsModel.pin);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings_changepin);

        // -1 when the intent carries no "id" extra.
        deviceId = getIntent().getLongExtra("id", -1);

        dbHelper = new DeviceDatabaseHelper(this);
        settingsModel = new Device2(deviceId, dbHelper);
        pinTextView = (TextView) findViewById(R.id.pintextView);
        newPinEditText = (EditText) findViewById(R.id.newPinEditText);
        newPinEditText2 = (EditText) findViewById(R.id.newPinEditText2);

        setupButtons();
        showCurrentPin();

        // connect and return to onPreparationFinished
        if (bleManager != null)
            bleManager.connect(settingsModel.address, this);

        // use actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed for the same slide transition.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
