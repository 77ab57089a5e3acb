/*
 * Exercises the features that let the phone act as a key. An activation code stores an AES key and
 * starts a foreground service that advertises an encrypted payload. A GATT peripheral screen
 * stores valid key writes and sends back invalid ones, and a third screen advertises a counter in
 * manufacturer data. The decrypted payload holds a six-byte identifier, a big-endian seconds count
 * at bytes 6 to 9, a two-byte user string at bytes 10 and 11, and a 16-bit sum of the first 14
 * bytes at bytes 14 and 15. An alarm restarts the service, and a bound screen controls it with
 * numbered messages.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import com.monimoto.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lt.braverix.monimoto.ActivateSmartKey;
import lt.braverix.monimoto.BleIds;
import lt.braverix.monimoto.MonimotoMessages;
import standin.Run;

@RunWith(RobolectricTestRunner.class)
public class SmartKeyTest {

    private Application app;
    /**
     * The adapter the code under test gets from the Bluetooth system service, set up fresh before
     * each test.
     */
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is on, multiple advertisements are supported and the LE feature is present, so
        // the screens reach their advertising and GATT code.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A fixed ANDROID_ID keeps any value derived from it the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /**
     * Builds a fresh activation screen, enters the code and submits it; callers check whether the
     * screen finished.
     */
    private ActivateSmartKey activate(String code) {
        ActivateSmartKey screen = Robolectric.buildActivity(ActivateSmartKey.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextCode)).setText(code);
        screen.findViewById(R.id.buttonSet).performClick();
        return screen;
    }

    /** The 16 bytes the key advertises, decrypted with the AES key the activation stored. */
    private byte[] advertisedPayload() throws Exception {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        // The first service data entry holds the 16 sealed bytes.
        byte[] sealed = shadowOf(advertiser).getLastAdvertisingData().getServiceData().values().iterator().next();
        // Reads the hex key the activation stored under aes, from the same preferences file the
        // app writes to.
        String aes = new SecurePreferences(app, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true).getString("aes");
        // CBC without padding, so the sealed data must be a whole number of 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MonimotoMessages.hexToBytes(aes), "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(sealed);
    }

    private static int seconds(byte[] payload) {
        // Masking each byte with 0xFF stops negative bytes from sign-extending into the higher
        // bits.
        return ((payload[6] & 0xFF) << 24) | ((payload[7] & 0xFF) << 16) | ((payload[8] & 0xFF) << 8) | (payload[9] & 0xFF);
    }

    /**
     * For example, if the first 14 bytes sum to 0x0123, it expects 0x01 at bytes[14] and 0x23 at
     * bytes[15].
     */
    private static void assertChecksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) sum += bytes[i] & 0xFF;
        assertEquals((byte) (sum >> 8), bytes[length]);
        assertEquals((byte) sum, bytes[length + 1]);
    }

    @Test
    public void anActivationCodeStartsTheKeyWhichAdvertisesUntilStopped() throws Exception {
        // The code is the [activationkey] prefix followed by the scrambled identifier, user string
        // and key, and the asserts below find the first two in the payload.
        String code = "[activationkey]" + Scrambler.scramble("35123456AB12", "1A2B", "000102030405060708090A0B0C0D0E0F");
        assertTrue(activate(code).isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(KeyAdvertiserService.class.getName(), start.getComponent().getClassName());

        // create then startCommand runs the service as the started intent would, which makes it
        // start advertising.
        ServiceController<KeyAdvertiserService> service = Robolectric.buildService(KeyAdvertiserService.class, start).create().startCommand(0, 1);
        byte[] payload = advertisedPayload();
        assertArrayEquals(new byte[]{0x35, 0x12, 0x34, 0x56, (byte) 0xAB, 0x12}, Arrays.copyOfRange(payload, 0, 6));
        // The timestamp must be within two seconds of the current time.
        assertEquals(System.currentTimeMillis() / 1000, seconds(payload), 2);
        assertArrayEquals(new byte[]{0x1A, 0x2B}, Arrays.copyOfRange(payload, 10, 12));
        assertChecksum(payload, 14);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The foreground notification must use a channel that has been registered.
        assertNotNull(notifications.getNotificationChannel(shadowOf(service.get()).getLastForegroundNotification().getChannelId()));

        // The alarm, 5 s on, starts the service again, which advertises with a new time.
        Run.forMillis(1100);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Firing the alarm's pending intent starts the service again, as the system would.
        alarm.operation.send();
        Run.forMillis(100);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(KeyAdvertiserService.class.getName(), again.getComponent().getClassName());
        service.withIntent(again).startCommand(0, 2);
        byte[] next = advertisedPayload();
        // More than a second has passed, so the seconds field differs while the identifier stays
        // the same.
        assertNotEquals(seconds(payload), seconds(next));
        assertArrayEquals(Arrays.copyOfRange(payload, 0, 6), Arrays.copyOfRange(next, 0, 6));
        assertChecksum(next, 14);
        // The service schedules the alarm again after its second run.
        assertFalse(alarms.getScheduledAlarms().isEmpty());

        // A bound screen sets a new user string (message 5) and restarts the advert (message 2).
        shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(), service.get().onBind(start));
        MonimotoServiceActivity screen = Robolectric.buildActivity(MonimotoServiceActivity.class).setup().get();
        Run.forMillis(100);
        screen.sendMessage(5, 0x3C4D, 0);
        screen.sendMessage(2, 0, 0);
        Run.forMillis(100);
        assertArrayEquals(new byte[]{0x3C, 0x4D}, Arrays.copyOfRange(advertisedPayload(), 10, 12));

        // Its stop button (message 4) stops the advertising and the alarm.
        screen.findViewById(R.id.buttonKill).performClick();
        Run.forMillis(100);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Notification 1337 is updated to the off text rather than removed.
        assertEquals("Key is OFF", shadowOf(notifications).getNotification(1337).extras.getCharSequence("android.text").toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aCodeTooShortIsRefused() {
        // A code this short is refused: the screen stays open, no service starts and no key is
        // stored.
        assertFalse(activate("[activ").isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(new SecurePreferences(app, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true).getString("aes"));
        // Told to start (message 2) without a key, the service advertises nothing.
        Robolectric.buildService(KeyAdvertiserService.class).create().startCommand(0, 1).get().startAdvertising();
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void thePeripheralTakesAValidKeyAndRefusesAChangedOne() {
        PeripheralActivity screen = Robolectric.buildActivity(PeripheralActivity.class).setup().get();
        // The GATT server is read by reflection from the screen's gattServer field.
        BluetoothGattServer gatt = ReflectionHelpers.getField(screen, "gattServer");
        ShadowBluetoothGattServer server = shadowOf(gatt);
        BluetoothGattCharacteristic characteristic = gatt.getService(BleIds.serviceUuid).getCharacteristic(BleIds.characteristicUuid);
        BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:44:55");
        server.notifyConnection(central);

        // The counter goes out to the connected central every 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertArrayEquals(new byte[4], characteristic.getValue());

        // A read request must get exactly one response.
        server.getGattServerCallback().onCharacteristicReadRequest(central, 1, 0, characteristic);
        assertEquals(1, server.getResponses().size());
        server.clearResponses();

        byte[] key = new byte[20];
        // Eighteen key bytes are followed by their 16-bit sum, high byte then low byte, in bytes
        // 18 and 19.
        for (int i = 0; i < 18; i++) key[i] = (byte) (i * 37 + 5);
        int sum = 0;
        for (int i = 0; i < 18; i++) sum += key[i] & 0xFF;
        key[18] = (byte) (sum >> 8);
        key[19] = (byte) sum;
        server.notifyOnCharacteristicWriteRequest(central, 2, characteristic, false, false, 0, key);
        assertArrayEquals(key, characteristic.getValue());
        // A valid key is stored, and no response is sent back.
        assertTrue(server.getResponses().isEmpty());

        byte[] changed = key.clone();
        // Changing one byte breaks the sum.
        changed[4]++;
        server.notifyOnCharacteristicWriteRequest(central, 3, characteristic, false, false, 0, changed);
        assertArrayEquals(key, characteristic.getValue());
        // The refused write is sent back unchanged as a response, and the stored value stays the
        // earlier key.
        assertArrayEquals(changed, server.getResponses().get(0));
    }

    @Test
    public void theDynamicAdvertiserAdvertisesItsCounter() {
        ActivityController<BLEDynamicAdvertiser> controller = Robolectric.buildActivity(BLEDynamicAdvertiser.class).setup();
        BLEDynamicAdvertiser screen = controller.get();
        ((Switch) screen.findViewById(R.id.switchDynAdvertise)).setChecked(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        // Manufacturer id 123 starts as 20 zero bytes.
        assertArrayEquals(new byte[20], advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(123));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s the first four bytes hold the big-endian count 1.
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(123), 4));
        screen.findViewById(R.id.buttonChangeAdvertisingData).performClick();
        // The change button advances the counter by one at once.
        assertArrayEquals(new byte[]{0, 0, 0, 2}, Arrays.copyOf(advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(123), 4));
        // Closed with the switch on, the screen stops advertising.
        controller.pause().stop().destroy();
        // No advertisement request may remain once the screen is destroyed.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }
}
