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

import lt.braverix.monimoto.BleLinkTest;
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
        runUntil(() -> apnName.getText().toString().equals("internet"));
        apnName.setText("data.example");
        apn.findViewById(R.id.saveButton).performClick();
        runUntil(apn::isFinishing);
        assertEquals("data.example", device.apnName);

        DeviceSettingsAdvancedActivity timings = open(settings, R.id.advancedSettingsButton, DeviceSettingsAdvancedActivity.class);
        runUntil(() -> ((Spinner) timings.findViewById(R.id.stopMovingTimeSpinner)).getSelectedItemPosition() == 4);
        ((Spinner) timings.findViewById(R.id.normalPingSpinner)).setSelection(5);
        timings.findViewById(R.id.saveButton).performClick();
        runUntil(timings::isFinishing);
        assertEquals(43200, device.normalPing);
        // Read again from the device, which has had its still ping changed meanwhile.
        device.stillPing = 45;
        DeviceSettingsAdvancedActivity again = open(settings, R.id.advancedSettingsButton, DeviceSettingsAdvancedActivity.class);
        runUntil(() -> ((Spinner) again.findViewById(R.id.pasivePingSpinner)).getSelectedItemPosition() == 3);
        assertEquals(Integer.valueOf(43200), again.settingsModel.normalPingTimeout);
        assertEquals(5, ((Spinner) again.findViewById(R.id.normalPingSpinner)).getSelectedItemPosition());

        DeviceSettingsChangepinActivity pin = open(settings, R.id.changePinButton, DeviceSettingsChangepinActivity.class);
        ((EditText) pin.findViewById(R.id.newPinEditText)).setText("123");
        ((EditText) pin.findViewById(R.id.newPinEditText2)).setText("123");
        pin.findViewById(R.id.saveButton).performClick();
        Run.forMillis(1000);
        assertTrue(BleLinkTest.shows(pin, "Pin must be 4 digits!"));
        assertEquals(0, device.pin);
        ((EditText) pin.findViewById(R.id.newPinEditText)).setText("4321");
        ((EditText) pin.findViewById(R.id.newPinEditText2)).setText("4321");
        pin.findViewById(R.id.saveButton).performClick();
        runUntil(pin::isFinishing);
        assertEquals(4321, device.pin);
    }
}
