/*
 * Lets the user read and rewrite a device's APN name, user and password over Bluetooth, with an
 * ApnSettingsController doing the exchange. onCreate loads the Device2 row named by the "id"
 * extra, asks bleManager to connect to its address, and builds the controller with the stored pin.
 * Once onPreparationFinished reports ready, the controller requests the settings. Replies reach
 * processSuccessfulCommand, which fills the three fields after a read and closes the screen after
 * a save. Save hands the current field text to the controller, and timeouts and failed commands
 * reset it.
 */
package lt.braverix.monimoto.ASettings;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.db.Device2;
import lt.braverix.monimoto.db.DeviceDatabaseHelper;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.common.Level;

public class DeviceSettingsAPN extends BleParentActivity {
    Button saveButton;
    Button cancelButton;
    /**
     * Owns the read and write exchange; it is built last in onCreate, after the fields are found
     * and the stored pin is loaded.
     */
    ApnSettingsController presenter;

    /**
     * Row id from the launching intent's "id" extra, or -1 when the extra is absent.
     */
    private Long deviceId;
    EditText nameEditText;
    EditText userEditText;
    EditText passwordEditText;
    DeviceDatabaseHelper dbHelper;
    Device2 settingsModel;

    private void setupButtons() {
        saveButton = (Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever the fields hold at click time, empty strings included, with null
                // as the first argument.
                presenter.saveSettings(null, nameEditText.getText().toString(), userEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });
        cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without calling the controller.
                finish();
            }
        });
    }

    /**
     * Explicitly listen to BLE/CMD Timeouts
     *
     * @param xl ExtendedLevel
     */
    @Override
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(ExtendedLevel xl) {
        // CONNECTION_TIMEOUT marks a Bluetooth link timeout, and any other level a command timeout.
        // Both branches dismiss the dialog, null it so a later timeout skips it, and reset the
        // controller.
        if (xl.value == Level.CONNECTION_TIMEOUT) {
            Log.d("mBus", "MDeviceActivity onTBTimeout BLE");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showSnackbarShort("Bluetooth Communication Timeout. Please, try again.");
            presenter.reset();
        } else {
            Log.d("mBus", " onTBTimeout CMD");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showSnackbarShort("Monimoto Communication Timeout. Please, try again.");

            presenter.reset();

        }
    }

    @Override
    public void processFailedCommand(Map params) {
        // Shows the reply's "errorstring" entry; the cast requires that entry to be a String or
        // null.
        Toast.makeText(this, (String) params.get("errorstring"), Toast.LENGTH_SHORT).show();
        Integer command = (Integer) params.get("command");

        // The controller is reset after every failed command, whatever its code.
        presenter.reset();
    }

    @Override
    public void processSuccessfulCommand(Map params) {
        Log.i("UnbindSettings", "processSuccessfulCommand");

        Integer command = (Integer) params.get("command");
        // byteValue keeps only the low 8 bits, so codes compare as signed bytes; this is why the
        // second branch casts 0x80 to byte, since 128 arrives as -128 and an int literal 128 would
        // never match.
        if (command.byteValue() == 0x7f) {
            presenter.onDataReceived(params);
            // The fields are written only once the controller reports all three parts, so a
            // partial read leaves them unchanged.
            if (presenter.hasReceivedAll()) {
                nameEditText.setText(presenter.receivedBlockOne);
                userEditText.setText(presenter.receivedBlockTwo);
                passwordEditText.setText(presenter.receivedBlockThree);
            }
        } else if (command.byteValue() == (byte) 0x80) {
            presenter.onChunkAcknowledged(params);
            // The screen closes only when the controller reports the send complete; until then
            // replies are only passed to it.
            if (presenter.isSendComplete()) {
                Toast.makeText(this, "APN Settings saved successfully", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the closing screen uses these slide animations.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings_apn);

        deviceId = getIntent().getLongExtra("id", -1);

        setupButtons();
        dbHelper = new DeviceDatabaseHelper(this);
        settingsModel = new Device2(deviceId, dbHelper);
        if (bleManager != null)
            bleManager.connect(settingsModel.address, this);

        // use actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        userEditText = (EditText) findViewById(R.id.userEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        dbHelper = new DeviceDatabaseHelper(this);
        settingsModel = new Device2(deviceId, dbHelper);
        // The controller gets the pin loaded from the database, not one typed on this screen.
        presenter = new ApnSettingsController(this, bleManager, settingsModel.pin);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up arrow goes through onBackPressed so it gets the same slide transition.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPreparationFinished(boolean ready) {
        // The settings are read from the device once the link is ready, as the sibling screens do.
        if (ready) {
            presenter.requestSettings(null);
        }
    }
}
