/*
 * Checks DBHelper's Realm store against JSON shaped like the server's replies: device lists that
 * add, rename and drop devices, paged event logs, status and cloud updates, and a key's battery
 * and check date. The two static builders make a full device record and a minimal log event. Each
 * test signs in, takes the DBHelper singleton and clears its database first, so runs stay
 * independent. Assertions read the realmGet$ accessors of live managed objects, so an update shows
 * in objects fetched before it, and a deletion shows as isValid turning false.
 */
package lt.braverix.monimoto.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.firebase.auth.FirebaseAuth;

import io.realm.RealmResults;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * Two fixed IMEIs that key both the devices and their log entries.
     */
    private static final String IMEI_BIKE = "351756051523999";
    private static final String IMEI_CAR = "351756051524005";

    /** One entry of the server's device list. */
    private static JSONObject device(String blename, String imei, String name) throws JSONException {
        // Carries every field of a device list entry; the tests change single fields with put or
        // remove to build the older and incomplete cases.
        return new JSONObject()
                .put("blename", blename).put("imei", imei).put("name", name).put("profile", 1)
                .put("updatedAt", 1700000000L).put("activatedAt", 1690000000L).put("active", true)
                .put("status", 0).put("lastMessageType", 1).put("disarmStart", 0).put("disarmDuration", 0)
                .put("periodicStatus", 1440).put("tracking", 0).put("lastMessageId", 0)
                .put("lastDeviceDataId", 0).put("fwVersion", "1.5.0.0").put("iccid", "8937204016201234567")
                .put("simPaidAt", 0).put("simPaidUntil", 0).put("simNative", true).put("simStatus", 0)
                .put("batteryProfile", "Jauch").put("btAesKey", "");
    }

    /** One event of the server's log pages. */
    private static JSONObject event(int id, String imei) throws JSONException {
        // actualTime grows with id, so a higher id is also a later event.
        return new JSONObject().put("id", id).put("imei", imei).put("actualTime", 1700000000 + id)
                .put("type", 1).put("deviceStatus", 0).put("batteryLevel", 80);
    }

    @Test
    public void syncedDevicesAreFoundUpdatedDeletedAndKeepTheirLog() throws JSONException {
        FirebaseAuth.getInstance().signInWithLogin("+37060000001");
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearDatabase();

        // The result is false for a first fill with two new devices and true below, where one
        // device leaves the list and the other is renamed.
        assertFalse(db.updateDeviceList(new JSONArray()
                .put(device("MM-0A1B2C", IMEI_BIKE, "Bike"))
                .put(device("MM-0D1E2F", IMEI_CAR, "Car"))));
        // defaultDevice is called by IMEI here and by id below, and the assertSame shows that both
        // lookups return the same managed instance.
        Device bike = db.defaultDevice(null, IMEI_BIKE);
        Device car = db.defaultDevice(null, IMEI_CAR);
        assertEquals("Bike", bike.realmGet$name());
        assertEquals("Car", car.realmGet$name());
        assertSame(bike, db.defaultDevice(bike.realmGet$id(), null));
        // Three keys exist for a new device, though the record carries no key fields.
        assertEquals(3, bike.realmGet$keys().size());
        // updatedAt arrives in seconds and is stored in milliseconds, so 1700000000 becomes
        // 1700000000000.
        assertEquals(Long.valueOf(1700000000000L), car.realmGet$updatedat());

        // The car is gone from the server's list, the bike is renamed.
        assertTrue(db.updateDeviceList(new JSONArray().put(device("MM-0A1B2C", IMEI_BIKE, "Bike 2"))));
        assertEquals("Bike 2", bike.realmGet$name());
        assertTrue(bike.isValid());
        // The car's object has been removed from the realm, not just marked, so isValid is false.
        assertFalse(car.isValid());
        assertEquals(1, db.devicesList().size());

        // Two new pages both give false; saveLog returns true only for the page holding an event
        // that was stored already, which is the signal to stop paging.
        assertFalse(db.saveLog(bike, new JSONArray().put(event(12, IMEI_BIKE)).put(event(11, IMEI_BIKE)), true));
        assertFalse(db.saveLog(bike, new JSONArray().put(event(10, IMEI_BIKE)).put(event(9, IMEI_BIKE)), false));
        // A page that was stored already ends the paging.
        assertTrue(db.saveLog(bike, new JSONArray().put(event(10, IMEI_BIKE)), false));
        RealmResults<DeviceLog> logs = db.realm.where(DeviceLog.class).equalTo("imei", IMEI_BIKE).findAll();
        List<Integer> ids = new ArrayList<>();
        for (DeviceLog log : logs) {
            ids.add(log.realmGet$id());
        }
        // Entries come back in the order they were saved, newest id first, and the repeated event
        // 10 is stored only once.
        assertEquals(Arrays.asList(12, 11, 10, 9), ids);

        db.deleteDevice(bike);
        assertFalse(bike.isValid());
        // Deleting a device also removes its log entries, found by IMEI.
        assertEquals(0, db.realm.where(DeviceLog.class).equalTo("imei", IMEI_BIKE).count());
    }

    @Test
    @Config(qualifiers = "lt-rLT")
    public void anOlderStatusOrNewerDataMissingAFieldAndAKeysLowBattery() throws JSONException {
        FirebaseAuth.getInstance().signInWithLogin("+37060000001");
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearDatabase();
        // The Lithuanian locale from the Config qualifier only matters for the date format checked
        // at the end.
        db.updateDeviceList(new JSONArray().put(device("MM-0A1B2C", IMEI_BIKE, "Bike")));
        Device bike = db.defaultDevice(null, IMEI_BIKE);

        // An older status without simPaidAt still brings the BLE name and the battery profile.
        JSONObject older = device("MM-0A1B2D", IMEI_BIKE, "Bike").put("updatedAt", 1600000000L).put("batteryProfile", "Varta");
        older.remove("simPaidAt");
        bike.updateStatusResponse(older, db.realm);
        assertEquals("MM-0A1B2D", bike.realmGet$blename());
        assertEquals("Varta", bike.realmGet$batteryProfile());

        // Newer data without the device's battery is refused and leaves the realm free for the next write.
        assertFalse(bike.updateFromCloud(new JSONObject().put("actualTime", 1800000000L), db.realm));
        db.updateDeviceLiveTracking(bike, 1);

        // The device's battery is fine, its key's is low; the key was last checked on 15 March 2024,
        // which a Lithuanian short date shows with the full year.
        assertTrue(bike.updateDeviceData(new JSONObject().put("actualTime", 1800000000L).put("batteryLevel", 80)
                .put("iccid", "8937204016201234567").put("key1Id", "c1b0000000a1").put("key1Battery", 12)
                .put("key1Check", "240315"), db.realm, RuntimeEnvironment.getApplication()));
        // With the device at battery level 80 and the key at 12, the warning type is 5.
        assertEquals(Integer.valueOf(5), bike.batteryWarningLastMessageType());
        // The expected text comes from the same locale's formatter, so the test does not fix the
        // exact pattern. GregorianCalendar months count from 0, so 2 is the third month.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2024, 2, 15).getTime()),
                ((Key) bike.realmGet$keys().get(0)).formatedKeyCheckString());
    }
}
