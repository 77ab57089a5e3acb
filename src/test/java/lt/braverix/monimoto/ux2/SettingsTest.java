/*
 * Runs a paired device's settings end to end: the languages the firmware allows, a rename, a
 * battery profile, a sleep period and the firmware-dependent language spinner, then unpair and
 * account deletion. A second test covers a refused email and logout. BleLinkTest starts ApiServer
 * and a TrackerDevice for the first test, and runUntil waits for a condition instead of a fixed
 * time. Each change is checked where it lands: on the screen, in the Realm device, in ApiServer's
 * stored record and, for unpair, on the tracker itself. Order matters, because unpair empties the
 * device list and account deletion signs the user out.
 */
package lt.braverix.monimoto.ux2;

import static lt.braverix.monimoto.ASettings.DeviceSettingsTest.open;
import static lt.braverix.monimoto.BleLinkTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.monimoto.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import lt.braverix.monimoto.BleLinkTest;
import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.EditTitleActivity;
import lt.braverix.monimoto.MainDeviceList;
import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.ux2.batteryprofile.BatterySpinner;
import standin.Run;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * IMEI of the seeded device that the first test pairs with.
     */
    private static final String IMEI = "356000000000018";

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /** Taps the positive button of the dialog shown last. */
    private static void confirm() {
        // android.R.id.button1 is the positive button of a platform alert dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /**
     * One path, as the link and the store carry over: the device's settings, then unpair, then
     * the account deleted.
     */
    @Test
    public void theSettingsLandOnTheServerTheStoreAndTheDevice() throws Exception {
        TrackerDevice tracker = BleLinkTest.startServerAndDevice();
        BleLinkTest.home();
        UX2MainSettingsActivity tab = Robolectric.buildActivity(UX2MainSettingsActivity.class).setup().get();
        // open clicks the option and builds the screen from the intent that the click starts.
        UX2DeviceSettings settings = open(tab, R.id.settings_option1, UX2DeviceSettings.class);
        Device device = DeviceController.getInstance(settings).device;

        // Firmware 1.2.4.0 has languages, of which its level allows English alone.
        Spinner languages = settings.findViewById(R.id.languageSpinner);
        runUntil(() -> languages.getVisibility() == View.VISIBLE);
        assertEquals(1, languages.getAdapter().getCount());
        assertEquals("English", languages.getAdapter().getItem(0));

        settings.findViewById(R.id.nameButton).performClick();
        Intent editName = shadowOf(settings).getNextStartedActivity();
        EditTitleActivity edit = Robolectric.buildActivity(EditTitleActivity.class, editName).setup().get();
        ((EditText) edit.findViewById(R.id.pinEditText)).setText("Red scooter");
        edit.findViewById(R.id.buttonOk).performClick();
        // The edit screen's result is handed back by hand, because Robolectric does not deliver
        // it.
        shadowOf(settings).receiveResult(editName, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        runUntil(() -> ((Button) settings.findViewById(R.id.nameButton)).getText().toString().equals("Red scooter"));
        assertEquals("Red scooter", ApiServer.device(IMEI).getString("name"));
        assertEquals("Red scooter", device.realmGet$name());

        BatterySpinner battery = settings.findViewById(R.id.batterySpinner);
        runUntil(() -> battery.getAdapter() != null);
        // Index 1 of the adapter is the profile that the server then stores as Saft.
        battery.setSelection(1);
        runUntil(() -> "Battery profile updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Saft", ApiServer.device(IMEI).getString("batteryProfile"));

        settings.findViewById(R.id.sleepButton).performClick();
        Dialog sleep = ShadowDialog.getLatestDialog();
        NumberPicker hours = sleep.findViewById(R.id.hoursNumberPicker);
        // The listener is called directly, moving the value from 1 to 5. The server then holds
        // disarmDuration 5 and status 4, and the Realm device shows status 4 too.
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 1, 5);
        sleep.findViewById(R.id.sleepActionLayout).performClick();
        runUntil(() -> Integer.valueOf(4).equals(device.realmGet$devicestatus()));
        JSONObject stored = ApiServer.device(IMEI);
        assertEquals(5, stored.getInt("disarmDuration"));
        assertEquals(4, stored.getInt("status"));

        // Firmware before 0.10.5 has no language to choose.
        setFirmware(device, "0.10.4.0");
        // A new settings screen reads the lowered firmware from the stored device. The version is
        // set back afterwards, so unpair runs against the original firmware.
        UX2DeviceSettings older = Robolectric.buildActivity(UX2DeviceSettings.class).setup().get();
        Run.forMillis(1000);
        assertEquals(View.GONE, older.findViewById(R.id.languageSpinner).getVisibility());
        setFirmware(device, "1.2.4.0");

        UX2MainSettingsActivity connected = Robolectric.buildActivity(UX2MainSettingsActivity.class).setup().get();
        // Waits until lastGsmInfo is filled before unpairing.
        runUntil(() -> connected.lastGsmInfo != null);
        connected.findViewById(R.id.unpair_button).performClick();
        confirm();
        // Unpair clears the tracker's accessKey, removes userId from the server record and empties
        // the local device list, then opens the device list screen.
        runUntil(() -> tracker.accessKey == null);
        Run.forMillis(500);
        assertFalse(ApiServer.device(IMEI).has("userId"));
        assertEquals(0, DBHelper.getInstance(connected).devicesList().size());
        assertEquals(MainDeviceList.class.getName(), shadowOf(connected).getNextStartedActivity().getComponent().getClassName());

        connected.findViewById(R.id.deleteAccountButton).performClick();
        confirm();
        // Deleting the account removes the user on the server, signs out of Firebase and returns
        // to the start screen.
        runUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        assertNull(ApiServer.user("37060000001"));
        assertEquals(StartActivity.class.getName(), shadowOf(connected).getNextStartedActivity().getComponent().getClassName());
    }

    private static void setFirmware(Device device, String version) {
        // Realm rejects writes to a managed object outside a transaction, hence the begin and
        // commit around realmSet$fwVersfion.
        device.getRealm().beginTransaction();
        device.realmSet$fwVersfion(version);
        device.getRealm().commitTransaction();
    }

    @Test
    public void anEmailThatIsNoAddressIsRefusedAndLogoutSignsOut() throws Exception {
        ApiServer.start(new File("stubs/standin/server/seed.json"));
        StartActivity start = StartActivityTest.launch("+37060000001").get();

        EmailEntryActivity email = Robolectric.buildActivity(EmailEntryActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.editTextPhone)).setText("rasa at example");
        email.findViewById(R.id.savePhoneButton).performClick();
        Run.forMillis(500);
        // The text is refused with a toast, and the server keeps the seeded email.
        assertEquals(email.getString(R.string.enter_valid_emailaddress), ShadowToast.getTextOfLatestToast());
        assertEquals("rasa@example.com", ApiServer.user("37060000001").getString("email"));

        // Drops the intent the start screen fired at launch, so open reads the one started by the
        // settings button.
        shadowOf(start).getNextStartedActivity();
        UX2SimpleSettingsActivity settings = open(start, R.id.settingsImageButton, UX2SimpleSettingsActivity.class);
        settings.findViewById(R.id.settings_option_logout).performClick();
        confirm();
        runUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        // Logout, once confirmed, signs out and goes back to the start screen.
        assertEquals(StartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
