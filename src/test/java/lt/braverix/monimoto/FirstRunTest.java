/*
 * Robolectric test of a first launch by a user who has no device. The start screen opens the
 * intro, whose buttons lead to AddMonDevice. A wrong PIN is refused without linking the device.
 * The right PIN links it on the server, writes the phone number to the device and stores the
 * device locally, after which the start screen goes to that device's home. pair taps the first
 * found device and confirms the PIN dialog.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.monimoto.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.ux2.StartActivity;
import lt.braverix.monimoto.ux2.StartActivityTest;
import lt.braverix.monimoto.ux2.UX2DeviceHome;
import standin.Run;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    private static void pair(ListView found, String pin) {
        found.performItemClick(null, 0, 0);
        // The PIN dialog is the most recent one, shown by the item click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPinCode)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aUserWithNoDevicePairsANewOneWithItsPinAndLandsOnItsHome() throws Exception {
        ApiServer.start(new File("stubs/standin/server/seed.json"));
        TrackerDevice device = TrackerDevice.of(ApiServer.device("356000000000042")).start();

        StartActivity start = StartActivityTest.launch("+37060000004").get();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The buttons are clicked in this order with 100 ms between them, so each intro step has
        // appeared before its button is used.
        for (int button : new int[]{R.id.nextButton, R.id.mm3Button, R.id.nextButton, R.id.nextButton}) {
            Run.forMillis(100);
            intro.findViewById(button).performClick();
        }
        Intent add = shadowOf(intro).getNextStartedActivity();
        // With mm3 chosen in the intro, the add screen is started with smartkey 1.
        assertEquals(1, add.getIntExtra("smartkey", 0));

        AddMonDevice screen = Robolectric.buildActivity(AddMonDevice.class, add).setup().get();
        ListView found = screen.findViewById(R.id.deviceListView);
        BleLinkTest.runUntil(() -> found.getAdapter().getCount() == 1);
        pair(found, "1357");
        BleLinkTest.runUntil(() -> "invalid pin".equals(ShadowToast.getTextOfLatestToast()));
        // Extra run time after the toast lets any late server or database write happen before the
        // two checks.
        Run.forMillis(500);
        // A refused pairing must neither set a userId on the server record nor store a device
        // locally.
        assertFalse(ApiServer.device(device.imei).has("userId"));
        assertEquals(0, DBHelper.getInstance(screen).devicesList().size());

        pair(found, "2468");
        BleLinkTest.runUntil(screen::isFinishing);
        assertEquals("u4", ApiServer.device(device.imei).getString("userId"));
        // The phone reaches the device as a number without the plus sign: +37060000004 becomes
        // 37060000004.
        assertEquals(37060000004L, device.phone);
        Device stored = DBHelper.getInstance(screen).devicesList().get(0);
        assertEquals(device.imei, stored.realmGet$imei());
        assertEquals("1.2.0.0", stored.realmGet$fwVersfion());
        assertEquals(Integer.valueOf(1), stored.realmGet$localsmartkey());

        // AddMonDevice ends by starting StartActivity again, which is built here from that intent.
        StartActivity again = Robolectric.buildActivity(StartActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // A fixed run time lets the start screen load the stored device before it starts the home
        // screen.
        Run.forMillis(1500);
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(UX2DeviceHome.class.getName(), home.getComponent().getClassName());
        // The home intent carries the stored device's id in the id extra.
        assertEquals(stored.realmGet$id().intValue(), home.getIntExtra("id", 0));
        assertTrue(BleLinkTest.shows(Robolectric.buildActivity(UX2DeviceHome.class, home).setup().get(), device.name));
    }
}
