/*
 * The settings screen for the selected device's Realm record. A new name goes to the server first
 * and is stored only if the server accepts it. The APN, timing and PIN screens get an id whose
 * SQLite row is made when first needed. For firmware with language support, the screen opens a
 * Bluetooth link and reads the general settings with the device PIN. It then shows the allowed
 * languages and writes a new choice back with the stored profile and phone number. Sleep and arm
 * commands reuse the home screen's helpers.
 */
package lt.braverix.monimoto.ux2;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.EditTitleActivity;
import lt.braverix.monimoto.IconListAdapter;
import lt.braverix.monimoto.LocaleHelper;
import lt.braverix.monimoto.ASettings.DeviceSettingsAPN;
import lt.braverix.monimoto.ASettings.DeviceSettingsAdvancedActivity;
import lt.braverix.monimoto.ASettings.DeviceSettingsChangepinActivity;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.connect.MonimotoStatus;
import lt.braverix.monimoto.db.Device2;
import lt.braverix.monimoto.db.DeviceDatabaseHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.ux2.batteryprofile.BatterySpinner;

/**
 * The current device's settings: its name on the server, its battery profile, sleep for a time,
 * the language of firmware that has one, and the screens for its APN, its timings and its PIN.
 */
public class UX2DeviceSettings extends BleParentActivity implements CommandPopup.OnCommandSelectedListener {

    /**
     * The request code that onActivityResult matches to take the edited name.
     */
    private static final int EDIT_NAME = 5;

    private Button nameButton;
    private Spinner languageSpinner;
    /** The device's 0x75 reply (profile, language, phone number), sent back with a new language. */
    private Map generalSettings;
    /** The language selected on screen, as the device has it, and the one being sent. */
    private Integer shownLanguage;
    /**
     * Set on each new selection, and copied into shownLanguage once the device answers 0x7a.
     */
    private Integer chosenLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ux2_device_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Final so the click listener can use it. The name is read at click time, so a rename
        // shows up in the editor.
        final Device device = deviceController.device;
        nameButton = (Button) findViewById(R.id.nameButton);
        nameButton.setText(device.realmGet$name());
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), EditTitleActivity.class);
                intent.putExtra("name", device.realmGet$name());
                startActivityForResult(intent, EDIT_NAME);
            }
        });
        ((BatterySpinner) findViewById(R.id.batterySpinner)).bindDevice(device);
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UX2DeviceHome.showSleepPicker(UX2DeviceSettings.this, UX2DeviceSettings.this);
            }
        });
        languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
        openOnClick(R.id.apnSettingsButton, DeviceSettingsAPN.class);
        openOnClick(R.id.advancedSettingsButton, DeviceSettingsAdvancedActivity.class);
        openOnClick(R.id.changePinButton, DeviceSettingsChangepinActivity.class);
        // The language is read from the device once the link is ready.
        if (Device.fwLanguageSupport(device.realmGet$fwVersfion())) {
            // Only this case opens the link. Otherwise nothing here triggers
            // onPreparationFinished, and the language spinner is never filled.
            deviceController.connect(this);
        }
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), screen);
                // The id is worked out at click time, so the SQLite row exists before the screen
                // opens.
                intent.putExtra("id", settingsRowId());
                startActivity(intent);
            }
        });
    }

    /**
     * The screens keep the device in the SQLite store under its id here; its row is made with the
     * address and PIN the first time.
     */
    private long settingsRowId() {
        Device device = deviceController.device;
        long id = device.realmGet$id().longValue();
        DeviceDatabaseHelper helper = new DeviceDatabaseHelper(this);
        // A null rowId means there is no row yet. Checking first means repeated taps insert the
        // row only once.
        if (new Device2(id, helper).rowId == null) {
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("address", device.safeAddress());
            row.put("pin", device.realmGet$pin());
            helper.getWritableDatabase().insert("device", null, row);
        }
        // The Realm id and the SQLite _id are the same number.
        return id;
    }

    @Override
    public void onPreparationFinished(boolean success) {
        if (success) {
            // The read is sent with the PIN stored in Realm, and its 0x75 reply arrives in
            // processSuccessfulCommand.
            bleManager.requestGeneralSettings(deviceController.device.realmGet$pin());
        }
    }

    @Override
    public void processSuccessfulCommand(Map reply) {
        Integer command = (Integer) reply.get("command");
        // 0x75 (117) and 0x7a (122) fit in a positive byte, so comparing byteValue with the int
        // literal works without a cast.
        if (command.byteValue() == 0x75) {
            // Kept whole so that a language change can send back the same profile.
            generalSettings = reply;
            deviceController.device.updateBLEGeneralSettingsResoponse(reply, deviceController.dbHelper.realm);
            showLanguages((Integer) reply.get("language"));
        } else if (command.byteValue() == 0x7a) {
            // The new language counts as shown only after the device confirms it, so choosing it
            // again sends nothing.
            shownLanguage = chosenLanguage;
        }
    }

    /**
     * The languages the device's firmware allows, with the device's own one selected; choosing
     * another sends it to the device.
     */
    private void showLanguages(Integer language) {
        // The codes are positions in device_languages, kept only when the firmware version
        // supports them. For example, with four names where code 2 is not supported, codes are [0,
        // 1, 3] and the labels match them by position.
        String[] names = getResources().getStringArray(R.array.device_languages);
        final List<Integer> codes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int code = 0; code < names.length; code++) {
            if (LocaleHelper.isLanguageSupported(code, deviceController.device.fwVersionNumber())) {
                codes.add(code);
                labels.add(names[code]);
            }
        }
        languageSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, labels.toArray(new String[0]), null));
        // A device language of 3 gives position 2. A language not in codes makes indexOf return
        // -1, so position 0 is selected and taken as shown.
        int position = Math.max(0, codes.indexOf(language));
        shownLanguage = codes.get(position);
        // The selection is set before the listener is attached, and the listener also ignores the
        // shown language, so drawing the spinner sends nothing to the device.
        languageSpinner.setSelection(position, false);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (codes.get(position).equals(shownLanguage)) return;
                chosenLanguage = codes.get(position);
                // generalSettings is set before showLanguages runs, so the profile sent is the
                // device's own and stays unchanged; only the language differs.
                bleManager.saveConfig(deviceController.device.realmGet$pin(), ((Integer) generalSettings.get("profile")).byteValue(),
                        chosenLanguage.byteValue(), deviceController.device.realmGet$phone());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The spinner appears only after a 0x75 reply has filled it.
        languageSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCommandSelected(MonimotoStatus status, Integer hours) {
        UX2DeviceHome.sendDisarm(this, status, hours, new Runnable() {
            @Override
            public void run() {
                // This runs only after the server has accepted the command, and it reports the
                // stored status.
                showSnackbarShort(deviceController.device.getDeviceStatusString(UX2DeviceSettings.this));
            }
        });
    }

    /**
     * A name confirmed on the edit screen is changed on the server, then in the store and here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the name editor goes on.
        if (requestCode != EDIT_NAME || resultCode != RESULT_OK) return;
        final String name = data.getStringExtra("name");
        ApiManager.getInstance(this).renameDevice(deviceController.device, name, new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject device) {
                // Realm writes need a transaction. The local name changes only after the server
                // accepts the new one; on error, both the store and the button keep the old name.
                deviceController.dbHelper.realm.beginTransaction();
                deviceController.device.realmSet$name(name);
                deviceController.dbHelper.realm.commitTransaction();
                nameButton.setText(name);
            }

            @Override
            public void onError(ANError error) {
                showSnackbarShort(error.toString());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up arrow acts like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
