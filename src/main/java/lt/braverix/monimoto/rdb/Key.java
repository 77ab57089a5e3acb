/*
 * Holds one key record as a Realm object and turns its stored values into Android resource ids for
 * the screens. All fields are read and written through realmGet$ and realmSet$ pairs from the
 * Realm proxy interface, and the other methods use those pairs rather than the fields. Three
 * methods change the record from outside data: updateBLEStatusResoponse from a map of slot values,
 * updateFromCloud from a server JSON object, and updateLastKeyCheck from the device's last
 * DeviceLog. The first two pass the battery level to updateBattery, which refuses readings older
 * than batteryUpdatedAt. updateBLEStatusResoponse, updateBattery and updateOnOff begin and commit
 * a transaction on a non-null Realm; with null they write without one.
 */
package lt.braverix.monimoto.rdb;

import android.content.Context;
import android.util.Log;

import com.monimoto.android.R;

import io.realm.Realm;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.lt_braverix_monimoto_rdb_KeyRealmProxyInterface;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Key extends RealmObject implements lt_braverix_monimoto_rdb_KeyRealmProxyInterface {

    /**
     * Left unset by the constructor and by defaults(); only realmSet$id writes it.
     */
    public Integer id;
    public String deviceid;
    public String address;
    public Integer keytype;
    public String name;
    /**
     * Slot index; updateLastKeyCheck maps slots 0, 1 and 2 to the log's key1, key2 and key3 check
     * values.
     */
    public Integer position;
    /**
     * Percent level; the display helpers split it at 4 and 19 into empty, replace and ok bands.
     */
    public Integer battery;
    /**
     * keyConnectionImage buckets it in steps of 25 up to 100, with anything higher drawn as
     * disconnected.
     */
    public Integer rssi;
    public Integer tamper;
    public Integer onoff;
    /**
     * Values 0 and 2 count as offline in statusString and as off in KeyView.
     */
    public Integer status;
    public Date lastConnection;

    /**
     * Only 1 counts as visible; both update paths set 0 when the key id is empty or twelve zeros.
     */
    public Integer visible;
    public Integer localsmartkey;
    public String blename;
    /**
     * Milliseconds; updateFromCloud ignores server data older than this unless it is still 0.
     */
    public Long updatedat;
    /**
     * Set to 1 by updateFromCloud and to 0 by updateBLEStatusResoponse; statusString checks it
     * first.
     */
    public Integer clouddevice;
    /**
     * formatedKeyCheckString shows "-" unless this holds exactly six characters other than
     * "000000".
     */
    public String keyCheck;
    /**
     * Time of the stored battery reading; updateBattery refuses older readings unless this is
     * still 0.
     */
    public Long batteryUpdatedAt;

    public RealmResults<Device> devices;

    public Key() {
        // For a Realm proxy subclass the object context is injected first, so the realmSet$ calls
        // made by defaults() reach a ready proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        defaults();
    }

    /**
     * Puts back the constructor's defaults. id and lastConnection, which the constructor leaves
     * alone, are kept.
     */
    public void defaults() {
        realmSet$deviceid("");
        realmSet$address("");
        realmSet$keytype(0);
        realmSet$name("");
        realmSet$position(0);
        realmSet$battery(0);
        realmSet$rssi(0);
        realmSet$tamper(0);
        realmSet$onoff(0);
        realmSet$status(0);
        realmSet$visible(0);
        realmSet$localsmartkey(0);
        realmSet$blename("");
        realmSet$updatedat(0L);
        realmSet$clouddevice(0);
        realmSet$devices(null);
        realmSet$keyCheck("-");
        realmSet$batteryUpdatedAt(0L);
    }

    /**
     * Realm proxy subclasses override these accessor pairs to read and write the managed object,
     * which is why the rest of the class calls them instead of the fields.
     */
    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public void realmSet$position(Integer position) {
        this.position = position;
    }

    @Override
    public Integer realmGet$keytype() {
        return keytype;
    }

    @Override
    public void realmSet$keytype(Integer keytype) {
        this.keytype = keytype;
    }

    @Override
    public Integer realmGet$clouddevice() {
        return clouddevice;
    }

    @Override
    public void realmSet$clouddevice(Integer clouddevice) {
        this.clouddevice = clouddevice;
    }

    @Override
    public Long realmGet$updatedat() {
        return updatedat;
    }

    @Override
    public void realmSet$updatedat(Long updatedat) {
        this.updatedat = updatedat;
    }

    @Override
    public String realmGet$blename() {
        return blename;
    }

    @Override
    public void realmSet$blename(String blename) {
        this.blename = blename;
    }

    @Override
    public Integer realmGet$visible() {
        return visible;
    }

    @Override
    public void realmSet$visible(Integer visible) {
        this.visible = visible;
    }

    @Override
    public Integer realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(Integer status) {
        this.status = status;
    }

    @Override
    public Integer realmGet$onoff() {
        return onoff;
    }

    @Override
    public void realmSet$onoff(Integer onoff) {
        this.onoff = onoff;
    }

    @Override
    public Integer realmGet$tamper() {
        return tamper;
    }

    @Override
    public void realmSet$tamper(Integer tamper) {
        this.tamper = tamper;
    }

    @Override
    public Integer realmGet$rssi() {
        return rssi;
    }

    @Override
    public void realmSet$rssi(Integer rssi) {
        this.rssi = rssi;
    }

    @Override
    public Integer realmGet$battery() {
        return battery;
    }

    @Override
    public void realmSet$battery(Integer battery) {
        this.battery = battery;
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public Integer realmGet$localsmartkey() {
        return localsmartkey;
    }

    @Override
    public void realmSet$localsmartkey(Integer localsmartkey) {
        this.localsmartkey = localsmartkey;
    }

    @Override
    public String realmGet$keyCheck() {
        return keyCheck;
    }

    @Override
    public void realmSet$keyCheck(String keyCheck) {
        this.keyCheck = keyCheck;
    }

    @Override
    public String realmGet$deviceid() {
        return deviceid;
    }

    @Override
    public void realmSet$deviceid(String deviceid) {
        this.deviceid = deviceid;
    }


    public RealmResults realmGet$devices() {
        return devices;
    }

    public void realmSet$devices(RealmResults devices) {
        this.devices = devices;
    }

    @Override
    public Long realmGet$batteryUpdatedAt() {
        return batteryUpdatedAt;
    }

    @Override
    public void realmSet$batteryUpdatedAt(Long batteryUpdatedAt) {
        this.batteryUpdatedAt = batteryUpdatedAt;
    }

    @Override
    public Integer realmGet$id() {
        return id;
    }

    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public Date realmGet$lastConnection() {
        return lastConnection;
    }

    @Override
    public void realmSet$lastConnection(Date lastConnection) {
        this.lastConnection = lastConnection;
    }

    /**
     * Picks a string resource by battery percent: 0 to 4 gives battery_empty, 5 to 19
     * battery_replace, 20 and up battery_ok.
     */
    public Integer batteryStatusString() {
        if (realmGet$battery() <= 4) {
            return R.string.battery_empty;
        }
        else if (realmGet$battery() <= 19) {
            return R.string.battery_replace;
        }
        else {
            return R.string.battery_ok;
        }
    }


    /**
     * True for 19 or less, the same upper bound as the battery_replace band, so a warning shows
     * for both empty and replace.
     */
    public Boolean batteryWarning() {
        if (realmGet$battery() <= 19) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * The checks run in order, so a cloud key gives locationtext_no even when onoff is 0; for a
     * BLE key, onoff 0 gives keystatus_disabled before status is looked at.
     */
    public Integer statusString() {
        if (realmGet$clouddevice() == 1) {
            return R.string.locationtext_no;
        }
        if (realmGet$onoff() == 0) {
            return R.string.keystatus_disabled;
        }
        if (this.realmGet$status() == 2 || this.realmGet$status() == 0) {
            return R.string.keystatus_offline;
        }
        return R.string.locationtext_no;
    }

    /**
     * Uses the same 4 and 19 thresholds as batteryStatusString, so image and text always show the
     * same band.
     */
    public Integer keyBatteryImage() {
        if (realmGet$battery() <= 4) {
            return R.drawable.ux2_b0_3k;
        }
        else if (realmGet$battery() <= 19) {
            return R.drawable.ux2_b1o_3;
        }
       else {
            return R.drawable.ux2_b5_3k;
        }
    }

    /**
     * For example rssi 30 fails the first test and passes the second, giving ux2_c2_2; only values
     * above 100 reach ux2_connectedoff_2.
     */
    public Integer keyConnectionImage() {
        if (realmGet$rssi() <= 25) {
            return R.drawable.ux2_c1_2;
        }
        else if (realmGet$rssi() <= 50) {
            return R.drawable.ux2_c2_2;
        }
        else if (realmGet$rssi() <= 75) {
            return R.drawable.ux2_c3_2;
        }
        else if (realmGet$rssi() <= 100) {
            return R.drawable.ux2_connectedon2;
        }
        else {
            return R.drawable.ux2_connectedoff_2;
        }
    }

    public Boolean isVisible() {
        return realmGet$visible() == 1;
    }

    /**
     * Chooses between ux2_connectedon2 and key_status_searching; KeyView calls it only when the
     * key is connected.
     */
    public Integer keyConnectionStatusImage(Boolean isKeyOn) {
        if (isKeyOn) {
            return R.drawable.ux2_connectedon2;
        }
        else {
            return R.drawable.key_status_searching;
        }
    }

    public Integer keyConnectionStatusString(Boolean isKeyOn) {
        if (isKeyOn) {
            return R.string.key_connection_status_connected;
        }
        else {
            return R.string.key_connection_status_disconnected;
        }
    }

    public String formatedKeyCheckString() {

        // Null, wrong-length and all-zero values are caught here, before the substring and
        // parseInt calls below.
        if (realmGet$keyCheck() == null || realmGet$keyCheck().length() != 6 || realmGet$keyCheck().equals("000000")) {
            return "-";
        }

        // key check is stored as YYMMDD
        Integer year = Integer.parseInt(realmGet$keyCheck().substring(0, 2));
        Integer month = Integer.parseInt(realmGet$keyCheck().substring(2, 4));
        Integer day = Integer.parseInt(realmGet$keyCheck().substring(4, 6));

        // The two-digit year n becomes 2000 + n, and the month is lowered by one because
        // GregorianCalendar months start at zero. The calendar is lenient by default, so
        // out-of-range month or day digits roll into the next month or year instead of failing.
        Calendar c = new GregorianCalendar(2000 + year, month - 1, day);
        Date d = c.getTime();

        // Formatted in the default locale's short date style.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(d);
    }


    /**
     * beginTransaction() and commitTransaction() run as a pair, and only when bgRealm is non-null.
     * With null, the caller is responsible for whatever surrounds the writes.
     */
    public void updateBLEStatusResoponse(Map map, Realm bgRealm) {

        Boolean shouldCommitTransaction = false;

        if (bgRealm != null) {
            shouldCommitTransaction = true;
            bgRealm.beginTransaction();
        }

        // lastConnection and updatedat both take the current time, and clouddevice 0 marks the
        // record as coming from a BLE status reply.
        realmSet$lastConnection(Calendar.getInstance().getTime());
        realmSet$updatedat(System.currentTimeMillis());
        realmSet$clouddevice(0);
        // Map values are cast straight to Integer and String; the keys read are slot, keyid, type,
        // state, battery, rssi, tamper and onoff.
        realmSet$position((Integer) map.get("slot"));
        realmSet$deviceid((String) map.get("keyid"));
        realmSet$keytype((Integer) map.get("type"));
        realmSet$status((Integer) map.get("state"));

        Log.d("KKEY", "updating status for pos" + realmGet$position().toString() + " status: " + realmGet$status().toString());

        // updatedat was just set to the current time, so updateBattery skips this reading only
        // when batteryUpdatedAt is later than the device clock.
        Integer bat = (Integer) map.get("battery");
        Log.d("KeyUpdateScanner", "updating battery in updateBLEStatusResoponse " + realmGet$blename());
        // bgRealm is null here, so updateBattery does not begin a second transaction inside the
        // one opened above.
        updateBattery(bat, realmGet$updatedat(), null);

        realmSet$rssi((Integer) map.get("rssi"));
        realmSet$tamper((Integer) map.get("tamper"));
        realmSet$onoff((Integer) map.get("onoff"));

        // A device id of "" or twelve zeros means the slot is empty, so the key is hidden;
        // otherwise blename becomes "mk." followed by the id.
        if (realmGet$deviceid() != null) {
            if (realmGet$deviceid().equals("") || realmGet$deviceid().equals("000000000000")) {
                realmSet$visible(0);
            }
            else {
                realmSet$visible(1);
                realmSet$blename("mk." + realmGet$deviceid());
            }
        }
        else {
            realmSet$visible(0);
        }

        // address always mirrors deviceid after a BLE update, including when it is empty.
        realmSet$address(this.realmGet$deviceid());

        // A name from the user is kept; only a null or empty name is replaced with "KEY".
        if (realmGet$name() == null || realmGet$name().equals("")) {
            realmSet$name("KEY");
        }

        if (shouldCommitTransaction) {
            bgRealm.commitTransaction();
        }
    }


    /**
     * Stores setBattery and, when updateAt is non-null, records it as batteryUpdatedAt. It returns
     * false without writing when the reading is older than the stored one, and true otherwise.
     */
    public Boolean updateBattery(Integer setBattery, Long updateAt, Realm bgRealm) {
        Boolean shouldCommitTransaction = false;

        Log.d("KeyUpdateScanner", "Request to update battery for " + realmGet$blename()
                + " batteryUpdatedAt "+realmGet$batteryUpdatedAt().toString()+" updateAt: "+updateAt.toString()+" = "+(updateAt-realmGet$batteryUpdatedAt()));

        // With stored 5000 and updateAt 4000 the reading is refused; updateAt 5000 is not less and
        // is written. A stored 0 accepts any time.
        if( updateAt != null && !realmGet$batteryUpdatedAt().equals(0L) && updateAt.compareTo(realmGet$batteryUpdatedAt()) < 0) {
            Log.d("KeyUpdateScanner", "Skipping  - already have newer data " + realmGet$blename() + " "
                    + realmGet$batteryUpdatedAt().toString()+" updateAt: "+updateAt.toString());
            return false;
        }

        // The skip check happens before beginTransaction() is called, so an early return never
        // leaves a transaction open.
        if (bgRealm != null) {
            shouldCommitTransaction = true;
            bgRealm.beginTransaction();
        }

        realmSet$battery(setBattery);
        if( updateAt != null ) {
            realmSet$batteryUpdatedAt(updateAt);
        }

        if (shouldCommitTransaction) {
            bgRealm.commitTransaction();
        }

        Log.d("KeyUpdateScanner", "DID SET key battery to " + realmGet$battery()
                + " for " + realmGet$blename()
                + " ID:"+realmGet$id()+"at "+updateAt.toString());

        return true;
    }

    /**
     * No transaction is opened here, so for a managed Key the caller must already be inside one.
     * The JSON field names carry the slot number: keyNumber 2 reads key2Id, key2Battery and
     * key2Check.
     */
    public boolean updateFromCloud(JSONObject keyData, Integer keyNumber, Context context) {
        try {

            Long updateTimeCloud = keyData.getLong("actualTime")*1000; //timer in millis, actualTime comes from server in seconds
            // actualTime 5 becomes 5000 ms; if updatedat already holds 6000 the whole update is
            // skipped and false is returned.
            if( !realmGet$updatedat().equals(0L) && updateTimeCloud.compareTo(realmGet$updatedat()) < 0) {
                Log.d("UPDATEKEY", "Skipping " + keyNumber.toString() +" "+updateTimeCloud.toString()+"<"+realmGet$updatedat().toString());
                return false;
            }
            // The new time is stored before the key fields are read, so a JSONException thrown
            // further down returns false with updatedat already changed.
            realmSet$updatedat(updateTimeCloud);

            String key_id = keyData.getString("key"+keyNumber.toString()+"Id");
            String keyCheck = this.realmGet$keyCheck();
            String key = "key"+keyNumber.toString()+"Check";
            // key<n>Check is optional; when it is absent the current keyCheck is written back
            // unchanged.
            if(keyData.has(key)) {
                keyCheck = SafeDefault.getSafe(keyData.getString(key), "-");
            }
            if (key_id != null) {
                this.realmSet$address(key_id);
                Integer battery = keyData.getInt("key"+keyNumber.toString()+"Battery");
                Log.d("KeyUpdateScanner", "updating battery in updateFromCloud " + realmGet$blename() + " at "+updateTimeCloud.toString());

                // Passed null for the Realm, so the battery write shares the caller's transaction,
                // and the cloud time decides whether it is newer.
                updateBattery(battery, updateTimeCloud, null);

                // Unlike the BLE path, the empty or all-zero id is still stored as address and
                // blename here; only visible differs.
                if (key_id.equals("") || key_id.equals("000000000000")) {
                    realmSet$visible(0);
                }
                else {
                    realmSet$visible(1);
                }
                // Cloud keys are always stored as type 1 and switched on, and clouddevice 1 makes
                // statusString return locationtext_no.
                realmSet$keytype(1);
                if (realmGet$name() == null || realmGet$name().equals("")) {
                    realmSet$name(context.getString(R.string.default_key_name_capitals));
                }

                realmSet$onoff(1);
                realmSet$clouddevice(1);
                realmSet$blename("mk." + realmGet$address());
                realmSet$keyCheck(keyCheck);
                Log.d("UPDATEKEY", "Updated " + realmGet$blename());
            }
            else {
                realmSet$address("000000000000");
                realmSet$visible(0);
            }


            // deviceid is copied from address last, so both paths leave the two fields equal.
            realmSet$deviceid(realmGet$address());

            return true;
        }
        catch (JSONException e) {
            Log.d("updateFromCloud", e.toString());
            return false;
        }

    }


    /**
     * Same transaction rule as updateBLEStatusResoponse: it begins and commits only when bgRealm
     * is non-null.
     */
    public void updateOnOff(Integer onOff, Realm bgRealm) {
        Boolean shouldCommitTransaction = false;

        if (bgRealm != null) {
            shouldCommitTransaction = true;
            bgRealm.beginTransaction();
        }

        realmSet$onoff(onOff);

        if (shouldCommitTransaction) {
            bgRealm.commitTransaction();
        }
    }



    /**
     * Unlike the other update methods, bgRealm is used unconditionally here. executeTransaction
     * opens its own transaction, so the caller must not already be inside one on bgRealm. It
     * returns true whenever the log is found, even if the slot matched no case.
     */
    public Boolean updateLastKeyCheck(final Device device, Realm bgRealm) {
        RealmQuery<DeviceLog> query = bgRealm.where(DeviceLog.class);
        // The log looked up is the one whose id equals the device's lastMessageId.
        query.equalTo("id", device.realmGet$lastMessageId());
        final DeviceLog        log   = query.findFirst();

        if (log != null) {
            Log.d("KEYCHECK", "found log " + log.toString());

            bgRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {

                    // Positions other than 0, 1 and 2 match no case and leave keyCheck unchanged.
                    switch (realmGet$position()) {
                        case 0:
                            realmSet$keyCheck(log.realmGet$key1Check());

                            break;
                        case 1:
                            realmSet$keyCheck(log.realmGet$key2Check());
                            break;
                        case 2:
                            realmSet$keyCheck(log.realmGet$key3Check());
                            break;
                    }

                }
            });


            return true;
        }
        else {
            Log.d("KEYCHECK", "could not find log");
            return false;
        }

    }

}
