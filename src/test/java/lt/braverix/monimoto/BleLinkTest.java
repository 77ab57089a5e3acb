/*
 * Provides helpers shared by other tests, plus one Robolectric test of the Bluetooth link between
 * the home screen and a TrackerDevice. startServerAndDevice starts the ApiServer from the seed
 * file and a device for one of its records. home opens UX2DeviceHome through the start screen,
 * runUntil polls a condition while advancing run time, and shows searches a view tree for a text.
 * The test covers status values, a settings write, a timeout, link loss, a refused bond and
 * switching links, in that order, because each step builds on the state the previous one left.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.monimoto.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lt.braverix.monimoto.crypto.BleCipher;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.ux2.StartActivity;
import lt.braverix.monimoto.ux2.StartActivityTest;
import lt.braverix.monimoto.ux2.UX2DeviceHome;
import standin.Run;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private TrackerDevice device;

    /** The server stand-in and, nearby, the stand-in of the first user's device. */
    public static TrackerDevice startServerAndDevice() throws Exception {
        // The seed file supplies the server's data; the device record is then looked up by its
        // imei.
        ApiServer.start(new File("stubs/standin/server/seed.json"));
        return TrackerDevice.of(ApiServer.device("356000000000018")).start();
    }

    @Before
    public void start() throws Exception {
        device = startServerAndDevice();
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /** The user's home screen, opened as the start screen opens it. */
    public static UX2DeviceHome home() throws Exception {
        // Going through StartActivity gives UX2DeviceHome the same intent it would get at startup.
        StartActivity start = StartActivityTest.launch("+37060000001").get();
        return Robolectric.buildActivity(UX2DeviceHome.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times with 100 ms of run time between checks, about ten seconds in
        // all. The final assert makes a condition that is never met fail the test instead of
        // passing silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Run.forMillis(100);
        assertTrue(condition.getAsBoolean());
    }

    public static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search: a TextView whose whole text equals the string matches, a ViewGroup
     * matches if any descendant does, and other views never match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void theHomeScreenTalksToTheDeviceOverAesUntilTheLinkDrops() throws Exception {
        // Set before home() so that the first status exchange reports these values.
        device.simcard = 2;
        device.apn = 2;
        device.battery = 41;
        UX2DeviceHome screen = home();
        Device stored = DeviceController.getInstance(screen).device;
        // The battery value reaching the stored Device shows that a full status exchange has
        // completed.
        runUntil(() -> Integer.valueOf(41).equals(stored.realmGet$battery()));

        assertEquals(BleCipher.CipherMode.aes, device.cipher.getMode());
        assertEquals(BleCipher.CipherMode.aes, MonimotoMessages.secureChannel.getMode());
        assertEquals(Integer.valueOf(2), stored.realmGet$simcard());
        assertEquals(Integer.valueOf(3), stored.realmGet$gsmlevel());
        // The operator runs to the frame's end, so with AES the block's padding follows it.
        assertTrue(stored.realmGet$gsmoperator().startsWith("Tele2"));
        assertTrue(shows(screen, screen.getString(R.string.ds_statusstring_sim_card)));

        // Waiting only for stopTime is enough to know the write arrived; normalPing and
        // gpsOnNormalPing are then checked directly.
        screen.bleManager.saveSettings("0000", (short) 600, (short) 3600, (short) 60, (short) 30, (short) 300, (short) 10, (byte) 2, (byte) 1);
        runUntil(() -> device.stopTime == 300);
        assertEquals(600, device.normalPing);
        assertEquals(1, device.gpsOnNormalPing);

        // A silent device stops answering, so this request runs into the app's communication
        // timeout message.
        device.silent = true;
        screen.bleManager.requestSemaphoreInfo();
        runUntil(() -> shows(screen, screen.getString(R.string.monimoto_communication_timeout)));

        device.dropLink();
        runUntil(() -> !screen.bleManager.isReady());
        // Extra run time after isReady turns false lets the gatt reset and the controller's
        // connection state settle before the checks.
        Run.forMillis(500);
        assertNull(screen.bleManager.gatt);
        assertFalse(DeviceController.getInstance(screen).isConnected());

        // A refused pairing, which ends in BOND_NONE, ends the wait in bond().
        BleController ble = screen.bleManager;
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C1:A0:00:00:00:77");
        // bond blocks until the bond state changes, so it runs on its own daemon thread, which
        // cannot keep the JVM alive if the wait never ends.
        Thread bonding = new Thread(() -> ble.bond(other.getAddress()));
        bonding.setDaemon(true);
        bonding.start();
        Run.forMillis(200);
        // Sent after 200 ms so that bond is already waiting when BOND_NONE arrives.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        Run.forMillis(200);
        // The join is bounded at one second, so a missed broadcast fails the assertion below
        // instead of hanging the test.
        bonding.join(1000);
        assertFalse(bonding.isAlive());

        // A link to another device closes the one before; bonded already, that device's
        // notifications wait for its services to be discovered.
        ble.connect(device.address, ble.activity);
        BluetoothGatt first = ble.gatt;
        ble.connect(other.getAddress(), ble.activity);
        // Connecting to a second address closes the first link's BluetoothGatt.
        assertTrue(shadowOf(first).isClosed());
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        // bondByIndex picks from scannedDevices by position, so the list is set to hold only the
        // already bonded device.
        ble.scannedDevices = new ArrayList<>(List.of(other));
        assertTrue(ble.bondByIndex(0));
    }
}
