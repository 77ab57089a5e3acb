/*
 * Robolectric tests of the device settings screens, run against the local ApiServer and a
 * TrackerDevice. The first test opens each settings screen from UX2DeviceSettings and waits for
 * the values read from the device. It then edits them, saves, and checks what the device holds
 * afterwards. The second test checks how stored DeviceKey rows in DeviceDatabaseHelper respond to
 * slot reports. The server is stopped after each test so the next one can start its own.
 */
package lt.braverix.monimoto.ASettings;

import static lt.braverix.monimoto.BleLinkTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.monimoto.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import lt.braverix.monimoto.BleLinkTest;
import lt.braverix.monimoto.db.Device2;
import lt.braverix.monimoto.db.DeviceDatabaseHelper;
import lt.braverix.monimoto.db.DeviceKey;
import lt.braverix.monimoto.ux2.UX2DeviceSettings;
import standin.Run;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /** The screen that the device settings open from the button. */
    public static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        // In Robolectric the click only records the started intent, so the new screen must be
        // built by hand from that intent.
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theApnTheTimingsAndThePinAreReadFromAndSavedOnTheDevice() throws Exception {
        TrackerDevice device = BleLinkTest.startServerAndDevice();
        BleLinkTest.home();
        UX2DeviceSettings settings = Robolectric.buildActivity(UX2DeviceSettings.class).setup().get();

        DeviceSettingsAPN apn = open(settings, R.id.apnSettingsButton, DeviceSettingsAPN.class);
        EditText apnName = apn.findViewById(R.id.nameEditText);
        // Waits for the name read from the device to appear, so a late read cannot overwrite the
        // edit made next.
        runUntil(() -> apnName.getText().toString().equals("internet"));
        apnName.setText("data.example");
        apn.findViewById(R.id.saveButton).performClick();
        // The screen finishes only after the save completes, so isFinishing marks the save as
        // done.
        runUntil(apn::isFinishing);
        assertEquals("data.example", device.apnName);

        DeviceSettingsAdvancedActivity timings = open(settings, R.id.advancedSettingsButton, DeviceSettingsAdvancedActivity.class);
        // Position 4 on stopMovingTimeSpinner is used as the sign that the device's values have
        // loaded into the screen.
        runUntil(() -> ((Spinner) timings.findViewById(R.id.stopMovingTimeSpinner)).getSelectedItemPosition() == 4);
        ((Spinner) timings.findViewById(R.id.normalPingSpinner)).setSelection(5);
        timings.findViewById(R.id.saveButton).performClick();
        runUntil(timings::isFinishing);
        // Position 5 of normalPingSpinner is saved on the device as 43200; the reopened screen
        // below checks the same pair in the other direction.
        assertEquals(43200, device.normalPing);
        // Read again from the device, which has had its still ping changed meanwhile.
        device.stillPing = 45;
        // Because stillPing was changed only on the device, position 3 on this new screen proves
        // the values are read again rather than reused from the first screen.
        DeviceSettingsAdvancedActivity again = open(settings, R.id.advancedSettingsButton, DeviceSettingsAdvancedActivity.class);
        runUntil(() -> ((Spinner) again.findViewById(R.id.pasivePingSpinner)).getSelectedItemPosition() == 3);
        assertEquals(Integer.valueOf(43200), again.settingsModel.normalPingTimeout);
        assertEquals(5, ((Spinner) again.findViewById(R.id.normalPingSpinner)).getSelectedItemPosition());

        DeviceSettingsChangepinActivity pin = open(settings, R.id.changePinButton, DeviceSettingsChangepinActivity.class);
        ((EditText) pin.findViewById(R.id.newPinEditText)).setText("123");
        ((EditText) pin.findViewById(R.id.newPinEditText2)).setText("123");
        pin.findViewById(R.id.saveButton).performClick();
        // No condition can be polled for a rejected PIN, so a fixed second of run time passes
        // before the checks.
        Run.forMillis(1000);
        assertTrue(BleLinkTest.shows(pin, "Pin must be 4 digits!"));
        // A three-digit PIN is refused by the screen and never reaches the device, whose pin stays
        // 0.
        assertEquals(0, device.pin);
        ((EditText) pin.findViewById(R.id.newPinEditText)).setText("4321");
        ((EditText) pin.findViewById(R.id.newPinEditText2)).setText("4321");
        pin.findViewById(R.id.saveButton).performClick();
        runUntil(pin::isFinishing);
        assertEquals(4321, device.pin);
    }

    @Test
    public void aKeySlotReportedEmptyEmptiesItsStoredRow() {
        DeviceDatabaseHelper helper = new DeviceDatabaseHelper(RuntimeEnvironment.getApplication());
        Device2 stored = new Device2(7L, helper);
        stored.save(helper);
        // A full report for slot 0 stores a key that the following assertion sees titled Master.
        new DeviceKey(0, stored, helper).applyResponse(Map.of("slot", 0, "keyid", "c1b0000000a1", "type", 1,
                "state", 1, "battery", 90, "rssi", 50, "tamper", 0, "onoff", 1), helper);
        assertEquals("Master", new DeviceKey(0, stored, helper).title);

        // Slots the device reports empty: one never stored, and the stored one.
        new DeviceKey(1, stored, helper).applyResponse(Map.of("slot", 1, "keyid", "000000000000"), helper);
        new DeviceKey(0, stored, helper).applyResponse(Map.of("slot", 0, "keyid", "000000000000"), helper);
        // Rebuilt from the helper, so the assertions see the stored row rather than the object
        // that applied the response.
        DeviceKey emptied = new DeviceKey(0, stored, helper);
        assertTrue(emptied.isUnassigned());
        assertEquals("", emptied.title);
    }
}
