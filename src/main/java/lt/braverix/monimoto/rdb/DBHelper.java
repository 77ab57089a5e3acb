/*
 * Wraps one process-wide Realm database of devices, their logs and keys, opened at schema version
 * 28 with MyMigration. Most device queries are limited to the current user id from
 * FirebaseAuthManager, stored in each Device's digitsUserid. exportJSONDeviceList, logout,
 * nextDeviceID and removeDublicateIfneeded look at devices of every user. updateDeviceList syncs
 * the local list with a server array and refreshes the cached currentImeiStrings. A Realm instance
 * is confined to the thread that opened it, so calls belong on the thread that first called
 * getInstance. Writing methods open their own transactions and can't be called from inside an open
 * one.
 */
package lt.braverix.monimoto.rdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.auth.FirebaseUser;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import lt.braverix.monimoto.connect.FirebaseAuthManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper {

    /**
     * Created lazily by initInstance; only the Context of the first call is used.
     */
    private static DBHelper ourInstance;

    /**
     * Single instance shared by every method and by outside callers.
     */
    public Realm realm;
    /**
     * Cached text from deviceImeiStrings, refreshed by updateDeviceList and cleared by logout.
     */
    public String currentImeiStrings = "";

    private DBHelper(Context context) {
        // - Initialize Realm
        Realm.init(context);
        // - Get a Realm instance for this thread
        RealmConfiguration.Builder config = new RealmConfiguration.Builder();
        config.schemaVersion(28);
        config.migration(new MyMigration());
        RealmConfiguration cfg =  config.build();

        realm = Realm.getInstance(cfg);
        Log.d("DBHelper", "realm db version " + realm.getVersion() + " path " + realm.getPath() + " configRealmFileName " + realm.getConfiguration().getRealmFileName());


    }

    public static DBHelper getInstance(Context context) {
        initInstance(context);
        return ourInstance;
    }

    /**
     * Once the instance exists, later contexts are ignored.
     */
    public static void initInstance(Context context){
        if (ourInstance == null) {
            ourInstance = new DBHelper(context);
        }
    }

    /**
     * Assigns the next free id when none is set and stamps the current user, then upserts by
     * primary key with copyToRealmOrUpdate. The passed object stays unmanaged. The managed copy is
     * found again by id and user, gets initKeys, and is the one returned.
     */
    public Device addNewDevice(final Device d){
        if (d.realmGet$id() == null) {
            d.realmSet$id(nextDeviceID());
        }
        d.realmSet$digitsUserid(FirebaseAuthManager.getInstance().getUserId());

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(d);
            }
        });

        RealmQuery<Device> query = realm.where(Device.class);
        query.equalTo("id", d.realmGet$id());
        query.and();
        query.equalTo("digitsUserid", FirebaseAuthManager.getInstance().getUserId());
        Device device = query.findFirst();
        device.initKeys(this);
        return device;
    }


    /**
     * Removes every object of every type in this Realm, for all users.
     */
    public void clearDatabase() {

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.deleteAll();
            }
        });

    }

    public void close(){
        realm.close();
    }

    /**
     * Lookup order: by imei when it has more than one character, otherwise by id. If that finds
     * nothing, the first device of the current user is used. Null comes back only when the user
     * has no devices.
     */
    public Device defaultDevice(Integer id, String imei) {

        Device device = null;
        if (imei != null && imei.length() > 1) {
            RealmQuery<Device> query = realm.where(Device.class);
            query.equalTo("imei", imei);
            query.and();
            query.equalTo("digitsUserid", FirebaseAuthManager.getInstance().getUserId());
            device = query.findFirst();
            Log.d("", "default device by imei: " + (device != null));
        } else if (id != null) {
            RealmQuery<Device> query = realm.where(Device.class);
            query.equalTo("id", id);
            query.and();
            query.equalTo("digitsUserid", FirebaseAuthManager.getInstance().getUserId());
            device = query.findFirst();
            Log.d("", "default device by id: " + (device != null));
        }

        if (device == null) {
            RealmQuery<Device> query = realm.where(Device.class);
            query.and();
            query.equalTo("digitsUserid", FirebaseAuthManager.getInstance().getUserId());
            device = query.findFirst();
            Log.d("", "default device by number: " + (device != null));
        }

        return device;
    }

    /**
     * Unmanaged devices are ignored. The device and every DeviceLog with its imei, whatever user
     * they belong to, are deleted in one transaction.
     */
    public void deleteDevice(final Device device) {
        if (!device.isManaged()) return;
        RealmQuery<DeviceLog> logsQuery = realm.where(DeviceLog.class);
        logsQuery.equalTo("imei", device.realmGet$imei());
        final RealmResults<DeviceLog> logs = logsQuery.findAll();

        Log.d("DELETE", "logs to delete " + logs.size());
        realm.beginTransaction();
        logs.deleteAllFromRealm();
        device.deleteFromRealm();
        realm.commitTransaction();

    }

    /**
     * Matches on the address field within the current user.
     */
    public Boolean deviceExists(String macaddress){
        RealmQuery<Device> deviceQuery = realm.where(Device.class);
        deviceQuery.equalTo("address", macaddress);
        deviceQuery.and();
        deviceQuery.equalTo("digitsUserid", FirebaseAuthManager.getInstance().getUserId());
        return deviceQuery.findFirst() != null;
    }

    /**
     * Builds one "name - imei," entry per device of the current user, each with a trailing comma,
     * e.g. "A - 123,B - no imei,". It gives "No Devices" when there are none.
     */
    public String deviceImeiStrings() {
        String ret = "";
        RealmResults<Device> devs = devicesList();

        if (devs.size() == 0) return "No Devices";

        for (Device d: devs) {
            if (d.realmGet$imei() != null ) {
                ret += d.realmGet$name() + " - " + d.realmGet$imei() + ",";
            } else {
                ret += d.realmGet$name()+ " - no imei,";
            }
        }
        return ret;
    }

    /**
     * Live results sorted by name that change as the database changes; the leading and() is
     * followed by the user filter.
     */
    public RealmResults<Device> devicesList(){

        final RealmQuery<Device> query = realm.where(Device.class);
        query.and();
        query.equalTo("digitsUserid", FirebaseAuthManager.getInstance().getUserId());

        query.sort("name");
        return query.findAll();
    }

    /**
     * Covers all devices regardless of user. Entries are joined with commas inside braces, so with
     * 3 devices a comma follows only the first two. apply writes the preference asynchronously.
     */
    public void exportJSONDeviceList(Context context){
        String deviceListString = "{";
        int i = 0;
        int counter = 0;
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        final RealmResults<Device> devices = realm.where(Device.class).findAll();
        counter = devices.size();
        i = 0;
        for (Device dev : devices) {
            deviceListString += dev.exportJSONString();
            i++;
            if (i < counter) deviceListString+= ",";
        }
        deviceListString += "}";

        sp = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putString("EXPORTEDDEVICES", deviceListString); // Storing string
        editor.apply();
    }

    /**
     * Matches the Key's deviceid field against the given address.
     */
    public Boolean keyExists(String macaddress){
        RealmQuery<Key> keyQuery = realm.where(Key.class);
        keyQuery.equalTo("deviceid", macaddress);
        return keyQuery.findFirst() != null;
    }

    /**
     * Removes only cloud devices (clouddevice 1) and their logs, for all users; local devices
     * remain.
     */
    public void logout(Context context) {
        RealmResults<Device> devices = realm.where(Device.class).findAll();
        for (Device d: devices) {
            if (d.realmGet$clouddevice() == 1 ) {
                deleteDevice(d);
            }
        }
        currentImeiStrings = "";
    }

    /**
     * Highest id over all users plus one, e.g. ids 3 and 7 give 8; 1 when the table is empty.
     */
    public Integer nextDeviceID(){
        Number val = realm.where(Device.class).findAll().max("id");
        if (val != null) {
            return val.intValue()+1;
        }
        return 1;
    }

    /**
     * Same rule as nextDeviceID, applied to keys.
     */
    public Integer nextKeyID(){
        Number val = realm.where(Key.class).findAll().max("id");
        if (val != null) {
            return val.intValue()+1;
        }
        return 1;
    }

    /**
     * Looks for a cloud device with the same blename among all users and returns false if none is
     * found. With keepData, dev takes the found imei when it has none, and takes the found
     * registered value when its own is nonzero. This runs in a transaction because dev may be
     * managed. The found device and its logs are then deleted and true is returned.
     */
    public Boolean removeDublicateIfneeded(final Device dev, final Boolean keepData) {
        RealmQuery<Device> deviceQuery = realm.where(Device.class);
        deviceQuery.equalTo("blename", dev.realmGet$blename());
        deviceQuery.equalTo("clouddevice", 1);
        Device found = deviceQuery.findFirst();
        if (found == null) return false;
        if (keepData) {
            realm.beginTransaction();
            if (dev.realmGet$imei() == null || dev.realmGet$imei().length() == 0)
                dev.realmSet$imei(found.realmGet$imei());
            if (dev.realmGet$registered() != 0) {
                dev.realmSet$registered(found.realmGet$registered());
            }
            realm.commitTransaction();
        }
        deleteDevice(found);
        return true;
    }


    /**
     * With clear, the device's stored logs are deleted first. Each entry is built by
     * DeviceLog.setValues and upserted in its own transaction, so a bad entry is logged and
     * skipped without undoing earlier ones. Returns true when at least one entry's id was already
     * stored when that entry was reached.
     */
    public Boolean saveLog(Device dev, JSONArray logList, Boolean clear) {

        JSONObject logObj;
        Boolean lastResult = false;
        DeviceLog log;


        if (clear) {
            RealmQuery<DeviceLog> allLogs = realm.where(DeviceLog.class);
            allLogs.equalTo("imei", dev.realmGet$imei());
            final RealmResults<DeviceLog> logs = allLogs.findAll();
            if (logs.size() > 0) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        logs.deleteAllFromRealm();
                    }
                });
            }
        }

        for (Integer i = 0; i < logList.length(); i++) {
            try {
                logObj = (JSONObject) logList.get(i);
                log = new DeviceLog();
                log.setValues(logObj, null);

                RealmQuery<DeviceLog> query = realm.where(DeviceLog.class);
                query.equalTo("id", log.realmGet$id());
                DeviceLog existingLog = query.findFirst();
                if (existingLog != null) lastResult = true;

                final DeviceLog finalLog = log;
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {

                        realm.copyToRealmOrUpdate(finalLog);
                    }
                });

            } catch (JSONException jsonE) {
                Log.d("DBHelper", "log list parse exeption at " + i);
            }
        }
        return lastResult;
    }

    /**
     * Upserts a single log built from obj.
     */
    public void saveLogId(JSONObject obj){
        DeviceLog log = new DeviceLog();
        log.setValues(obj, null);

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(log);
            }
        });
    }


    public void updateCurrentImeiString(){
        currentImeiStrings = deviceImeiStrings();
    }

    public Boolean updateDeviceList(JSONArray devices){
        // updates device list from the given device statuses

        // - find the device in the system
        // if found
        // - update status
        // - update registration status
        // else
        // - add a new record
        JSONObject jsonObj = null;


        String mac = "";
        String digitsUserId;
        Device existingDevice = null;
        Boolean ret = false;

        // Phase 1 flags each current-user device whose registered is not 2 as old; only devices
        // named in the server list lose the flag.
        final RealmQuery<Device> query = realm.where(Device.class);
        query.notEqualTo("registered", 2);
        query.and();
        query.equalTo("digitsUserid", FirebaseAuthManager.getInstance().getUserId());

        final RealmResults<Device> devicesToSetOldSync = query.findAll();

        if (devicesToSetOldSync.size() > 0) {
            Log.d("DBHelper", "setting old sync");
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Device dev:devicesToSetOldSync) {
                        dev.realmSet$isOldSync(1);
                    }
                }
            });

        }

        digitsUserId = FirebaseAuthManager.getInstance().getUserId();


        Log.d("DBHelper-R", devices.toString());

        // Phase 2 matches each entry by blename and user; a missing JSON field throws
        // JSONException and skips that entry.
        for (Integer i = 0; i < devices.length(); i++) {
            try {
                jsonObj = (JSONObject)devices.get(i);
                mac = jsonObj.getString("blename");
                if (mac == null) mac = "";


                RealmQuery<Device> deviceQuery = realm.where(Device.class);
                deviceQuery.equalTo("blename", mac);
                deviceQuery.and();
                deviceQuery.equalTo("digitsUserid", digitsUserId);
                existingDevice = deviceQuery.findFirst();


                if (existingDevice != null) {
                    Log.d("DBHelper", "UPDATE DEVICE  - OLD " + mac);
                    // The commit in finally closes the transaction even when a getString or getInt
                    // throws. Fields set before the throw, including the cleared isOldSync flag,
                    // are kept, so such a device survives phase 3.
                    realm.beginTransaction();
                    try {
                    existingDevice.realmSet$isOldSync(0);
                    existingDevice.realmSet$name(jsonObj.getString("name") !=null ? jsonObj.getString("name") : existingDevice.realmGet$name() );
                    existingDevice.realmSet$profile(jsonObj.getInt("profile"));
                    existingDevice.realmSet$registered(0);
                    existingDevice.realmSet$digitsUserid(digitsUserId);

                        existingDevice.updateStatusResponse(jsonObj, null);

                    } finally {
                    realm.commitTransaction();
                    }

                } else {

                    Log.d("DBHelper", "UPDATE DEVICE  - NEW " + mac);

                    // A new device needs blename, imei, updatedAt, name, status, lastMessageType,
                    // disarmStart, disarmDuration, periodicStatus and profile; any missing field
                    // skips it.
                    Device newDevice = new Device();
                    newDevice.realmSet$blename(mac);
                    newDevice.realmSet$imei(jsonObj.getString("imei"));

                    newDevice.realmSet$clouddevice(1);

                    // Server times are seconds and are stored as milliseconds, so 120 becomes
                    // 120000; a zero updatedAt falls back to activatedAt.
                    Long updatedAt = jsonObj.getLong("updatedAt");
                    if (updatedAt == 0) updatedAt = jsonObj.getLong("activatedAt");
                    newDevice.realmSet$updatedat(updatedAt * 1000);
                    Log.d("UPDATEDATT", "updateDeviceList " + newDevice.realmGet$updatedat() + " " + newDevice.logMiliseconds(newDevice.realmGet$updatedat()));

                    newDevice.realmSet$name(jsonObj.getString("name"));
                    newDevice.realmSet$devicestatus(jsonObj.getInt("status"));
                    newDevice.realmSet$lastMessageType(jsonObj.getInt("lastMessageType"));
                    newDevice.realmSet$registered(0);
                    newDevice.realmSet$disarmStart(jsonObj.getLong("disarmStart"));
                    newDevice.realmSet$disarmDuration(jsonObj.getLong("disarmDuration"));
                    newDevice.realmSet$normalpingtimout(jsonObj.getInt("periodicStatus"));
                    newDevice.realmSet$status(0);
                    newDevice.realmSet$blekeys(0);
                    newDevice.realmSet$simcard(0);
                    newDevice.realmSet$simpin(0);
                    newDevice.realmSet$pinattempt(3);

                    newDevice.realmSet$gsm(0);
                    newDevice.realmSet$apn(0);
                    newDevice.realmSet$proxy(0);
                    // Replaces the registered 0 set above, so new cloud devices end up with
                    // registered 1.
                    newDevice.realmSet$registered(1);
                    newDevice.realmSet$isOldSync(0);
                    newDevice.realmSet$profile(jsonObj.getInt("profile"));
                    newDevice.realmSet$digitsUserid(digitsUserId);

                    // addNewDevice assigns the id and stores the device.
                    addNewDevice(newDevice);

                }

            }catch (JSONException jsonE){
                Log.d("DBHelper", "log list parse exeption at " + i);
                continue;
            }
        }


        // Phase 3 deletes the current user's devices that are still flagged, meaning the server
        // list did not include them. Only then is the result true. Unlike deleteDevice, this
        // leaves their DeviceLog rows in place.
        final String finalDigitsUserId = FirebaseAuthManager.getInstance().getUserId();
        RealmQuery<Device> deviceQuery_2 = realm.where(Device.class);
        deviceQuery_2.equalTo("isOldSync", 1);
        deviceQuery_2.and();
        deviceQuery_2.equalTo("digitsUserid", finalDigitsUserId);
        final RealmResults<Device> devicesToDelete = deviceQuery_2.findAll();

        if (devicesToDelete.size() > 0) {
            Log.d("DBHelper", "deleting old sync");
            ret = true;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    devicesToDelete.deleteAllFromRealm();
                }
            });
        }
        updateCurrentImeiString();
        return ret;
    }

    /**
     * Skips devices that are unmanaged or no longer valid, since the write needs a live managed
     * object.
     */
    public void updateDeviceLiveTracking(final Device device, final Integer active) {

        if (!device.isManaged() || !device.isValid()) return;
        realm.beginTransaction();
        device.setIsLiveTracking(active);
        realm.commitTransaction();
    }

    /**
     * Writes the signed-in user's uid onto the devices devicesList returns; nothing happens
     * without a signed-in user or uid.
     */
    public void updateDevicesWithDigitsUserId() {

        FirebaseUser user = FirebaseAuthManager.getInstance().getCurrentUser();
        if (user == null) return;
        final String id = user.getUid();
        if (id == null) return;
        final RealmResults<Device> devices = devicesList();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (Device d: devices) {
                    d.realmSet$digitsUserid(id);
                }
            }
        });
        }

    /**
     * Matches keys by blename ignoring case and updates them all in one transaction with the
     * current time. updateBattery runs before the OR, so every key is updated even after one
     * reports a change; the result is true if any did.
     */
    public Boolean updateKeyBatteries(Integer remainingBattery, String bleName) {

        RealmQuery<Key> keyQuery = realm.where(Key.class);
        keyQuery.equalTo("blename", bleName, Case.INSENSITIVE);
        RealmResults<Key> keys = keyQuery.findAll();

        Log.d("KeyUpdateScanner", "DBHelper keys to update: " + keys.size() + " for ble name " + bleName);
        Boolean updated = false;

        realm.beginTransaction();
        for (Key key : keys) {
            Log.d("KeyUpdateScanner", "DBHelper updating key " + key.realmGet$blename() + "" + key.realmGet$id());

            Boolean batteryUpdated = key.updateBattery(remainingBattery, System.currentTimeMillis(), null);
            updated = updated || batteryUpdated;
        }
        realm.commitTransaction();
        return updated;
    }


}
