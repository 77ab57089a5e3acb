/*
 * Follows the SIM section of the main settings and the last GSM error screen for a device whose
 * last GSM reply failed and which has a SIM PIN and no APN. startServer writes the seed's first
 * device into a temporary file with a paid-until time and an active flag, then starts ApiServer
 * from that file, so one test can change the server's view midway. A TrackerDevice answers over
 * Bluetooth. The error screen's try-now flow asks for the PIN, then for the APN, and sends both to
 * the device. Fixed Run.forMillis waits let the settings chain and the dialogs finish between
 * steps.
 */
package lt.braverix.monimoto.ux2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.monimoto.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Run;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SimAndGsmTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /** (Re)starts the server stand-in from the seed, the first user's device paid for these days. */
    private void startServer(int paidDays, boolean active) throws Exception {
        // The seed path is resolved against the basedir system property.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("basedir"), "stubs/standin/server/seed.json").toPath())));
        seed.getJSONArray("devices").getJSONObject(0)
                .put("simPaidUntil", System.currentTimeMillis() / 1000 + paidDays * 86400L).put("active", active);
        File file = folder.newFile();
        Files.write(file.toPath(), seed.toString().getBytes());
        ApiServer.start(file);
    }

    private static AlertDialog dialogWith(int field, String text) {
        // Works on the dialog shown last, so each call must come right after the step that opened
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(field)).setText(text);
        return dialog;
    }

    @Test
    public void theSimSectionAndTheLastGsmErrorScreenWithItsFixes() throws Exception {
        startServer(10, true);
        // The Bluetooth scan and connect permissions are granted up front so the app can reach the
        // TrackerDevice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        TrackerDevice device = TrackerDevice.of(ApiServer.device("356000000000018")).start();
        // lastGsmStatus 1, simpin 2 and an empty apnName are the tracker state that the error
        // screen and its fixes work on.
        device.lastGsmStatus = 1;
        device.simpin = 2;
        device.apnName = "";
        StartActivity start = StartActivityTest.launch("+37060000001").get();
        ActivityController<UX2DeviceHome> home = Robolectric.buildActivity(UX2DeviceHome.class, shadowOf(start).getNextStartedActivity()).setup();
        Run.forMillis(3000);
        home.get().findViewById(R.id.navigation_settings).performClick();
        ActivityController<UX2MainSettingsActivity> settings = Robolectric.buildActivity(UX2MainSettingsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        // The home is paused and stopped, as it would be behind the settings screen.
        home.pause().stop();
        Run.forMillis(4000);

        // The settings chain read the ICCID in its two parts; paid for 10 days, the panel opens.
        UX2MainSettingsActivity screen = settings.get();
        // collectedData holds the ICCID joined from its two reads.
        assertEquals(device.iccid, screen.simInfoReader.collectedData);
        assertEquals("ICCID: " + device.iccid, ((TextView) screen.findViewById(R.id.iccdTextView)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iccidContentView).getVisibility());
        // Its last GSM reply opens the error screen.
        Intent lastGsm = shadowOf(screen).getNextStartedActivity();
        assertEquals(UX2LastGsmErrorActivity.class.getName(), lastGsm.getComponent().getClassName());
        assertEquals(1, lastGsm.getIntExtra("status", 0));
        // The home's status text tells of it, as its picture does.
        home.get().refreshUi();
        assertEquals(screen.getString(R.string.mmstatus_noping), ((TextView) home.get().findViewById(R.id.statusTextView)).getText().toString());

        screen.findViewById(R.id.iccidButton).performClick();
        String order = shadowOf(screen).getNextStartedActivity().getDataString();
        // The order link is the sim_payment_link string with the ICCID as its query, and the page
        // is then fetched from the local server.
        assertEquals(screen.getString(R.string.sim_payment_link) + "?iccid=" + device.iccid, order);
        assertTrue(new String(new URL(order).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("SIM card " + device.iccid));

        // Only a device not active on the server gets the APN dialog; this one is paid for 60 days.
        startServer(60, false);
        // onRefresh makes the open settings screen read the new server data.
        screen.onRefresh();
        Run.forMillis(1500);
        ActivityController<UX2LastGsmErrorActivity> gsm = Robolectric.buildActivity(UX2LastGsmErrorActivity.class, lastGsm).setup();
        settings.pause().stop();
        assertEquals(screen.getString(R.string.last_gsm_error_1), ((TextView) gsm.get().findViewById(R.id.errorTextView)).getText().toString());

        gsm.get().findViewById(R.id.tryNowButton).performClick();
        Run.forMillis(2000);
        // The PIN dialog comes first; 1234 is entered and confirmed.
        dialogWith(R.id.editTextPinCode, "1234").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.forMillis(3000);
        // The APN dialog comes next. After it the tracker holds simpin 0 and the entered APN, a
        // success toast shows and the error screen finishes.
        dialogWith(R.id.apnNameEditText, "internet").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.forMillis(3000);
        assertEquals(0, device.simpin);
        assertEquals("internet", device.apnName);
        assertEquals(screen.getString(R.string.last_gsm_problems_solved_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(gsm.get().isFinishing());

        UX2MainSettingsActivity again = Robolectric.buildActivity(UX2MainSettingsActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.iccidContentView).getVisibility());
        // Bound to no device, the section hides.
        new IccidSectionView(again, null);
        assertEquals(View.GONE, again.findViewById(R.id.iccidView).getVisibility());
    }
}
