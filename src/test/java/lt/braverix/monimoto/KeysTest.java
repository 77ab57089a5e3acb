/*
 * Drives the key management screens end to end against the TrackerDevice and the API server. One
 * test finds a key fob by scanning, then adds, renames and deletes it; the other checks the
 * battery level reported for a fob. The key list activity is held in a controller field. The open
 * helper pauses the list and builds the screen the list started, and back hands that screen's
 * result to the list and resumes it. The two helpers must therefore be called in pairs, open
 * before back.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.braverix.monimoto.crypto.BleCipher;
import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Key;
import lt.braverix.monimoto.ui.keyscan.KeyUpdateScanner;
import standin.Run;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    /**
     * Assigned by the first test before open or back is called, because both helpers read it.
     */
    private ActivityController<MDeviceActivity> keys;

    @After
    public void stopServer() {
        // Runs after every test, so a server started through BleLinkTest does not carry into the
        // next test.
        ApiServer.stop();
    }

    /** The screen the key list started for a result, in front of it. */
    private <T extends Activity> T open(Class<T> screen) {
        // The intent is only peeked here, not consumed, so back can still take it off the queue as
        // the request the result answers.
        keys.pause();
        return Robolectric.buildActivity(screen, shadowOf(keys.get()).peekNextStartedActivity()).setup().get();
    }

    /** Its result handed back as the key list comes back. */
    private void back(Activity screen) {
        // Consumes the intent that open peeked and passes it as the request, so the result is
        // matched to the screen that was started.
        shadowOf(keys.get()).receiveResult(shadowOf(keys.get()).getNextStartedActivity(),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        keys.resume();
    }

    @Test
    public void aFobChosenAfterARescanIsAddedRenamedAndDeletedOnTheDeviceAndShowsItsAdvertsBattery() throws Exception {
        TrackerDevice device = BleLinkTest.startServerAndDevice();
        TrackerDevice.advertiseKeyFob("C1:B0:00:00:00:F1", 2030);
        BleLinkTest.home();
        // Waits for the link to switch to AES, so the key commands below go over the encrypted
        // channel.
        BleLinkTest.runUntil(() -> MonimotoMessages.secureChannel.getMode() == BleCipher.CipherMode.aes);
        keys = Robolectric.buildActivity(MDeviceActivity.class, new Intent().putExtra("standalone", 1)).setup();
        MDeviceActivity screen = keys.get();
        ListView list = screen.findViewById(R.id.keysListView);
        BleLinkTest.runUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getCount());

        screen.findViewById(R.id.addKeyButton).performClick();
        AddKeyIntroActivity intro = open(AddKeyIntroActivity.class);
        intro.findViewById(R.id.continueButton).performClick();
        // Lets posted work run before the key fob button is tapped.
        Run.forMillis(100);
        intro.findViewById(R.id.keyFobButton).performClick();
        back(intro);

        KeyAddActivity scan = open(KeyAddActivity.class);
        ListView found = scan.findViewById(R.id.deviceListView);
        // The first scan hears only the fob advertised before the screen opened, which is F1.
        BleLinkTest.runUntil(() -> found.getCount() == 1);
        TrackerDevice.advertiseKeyFob("C1:B0:00:00:00:F2", 2500);
        TrackerDevice.advertiseKey("monimoto.pk.", "C1:B0:00:00:00:F3", 2500);
        // The two new adverts and F1 must all be listed after the rescan, three rows in all.
        scan.findViewById(R.id.buttonRescan).performClick();
        BleLinkTest.runUntil(() -> found.getCount() == 3);
        // The second scan hears the new adverts first; the row tapped is the key added.
        assertEquals("mk.C1B0000000F1", ((BluetoothDevice) found.getItemAtPosition(2)).getName());
        found.performItemClick(null, 2, 0);
        BleLinkTest.runUntil(scan::isFinishing);
        back(scan);

        BleLinkTest.runUntil(() -> BleLinkTest.shows(screen, screen.getString(R.string.battery_replace)));
        // Only the first six bytes of the device's first key slot are compared: the fob's MAC
        // C1:B0:00:00:00:F1 as raw bytes.
        assertArrayEquals(MonimotoMessages.hexToBytes("C1B0000000F1"), Arrays.copyOf(device.keys[0], 6));
        assertEquals(1, list.getCount());
        assertTrue(BleLinkTest.shows(screen, screen.getString(R.string.key_default_name)));
        // The ID is shown lower-cased, unlike the advertised name mk.C1B0000000F1.
        assertTrue(BleLinkTest.shows(screen, "ID: mk.c1b0000000f1"));

        list.performItemClick(null, 0, 0);
        EditTitleActivity edit = open(EditTitleActivity.class);
        ((EditText) edit.findViewById(R.id.pinEditText)).setText("Garage");
        edit.findViewById(R.id.buttonOk).performClick();
        back(edit);
        BleLinkTest.runUntil(() -> BleLinkTest.shows(screen, "Garage"));

        // A long click asks for confirmation, and the positive button confirms the deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is complete only when the device's first slot is cleared and the list is empty.
        BleLinkTest.runUntil(() -> device.keys[0] == null && list.getCount() == 0);
    }

    @Test
    public void aFobAdvertisingBelowTheBatteryScaleIsSavedAsEmpty() throws Exception {
        // Stores a key whose name is the fob's MAC without colons, so the scanner has a known key
        // to report a level for.
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        Key key = new Key();
        key.realmSet$id(1);
        key.realmSet$blename("mk.C1B0000000F4");
        db.realm.beginTransaction();
        db.realm.copyToRealmOrUpdate(key);
        db.realm.commitTransaction();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Per the test name, 1950 lies below the battery scale, unlike the 2030 and 2500 used
        // above.
        TrackerDevice.advertiseKeyFob("C1:B0:00:00:00:F4", 1950);
        List<Integer> heard = new ArrayList<>();
        new KeyUpdateScanner(adapter, db).start((mac, level) -> heard.add(level));
        Run.forMillis(300);
        // The list must hold exactly one entry, 0, so the fob is reported once within the 300 ms.
        assertEquals(List.of(0), heard);
    }
}
