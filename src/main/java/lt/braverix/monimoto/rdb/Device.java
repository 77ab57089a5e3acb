package lt.braverix.monimoto.rdb;

import android.content.Context;
import android.util.Log;

import com.monimoto.android.R;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.lt_braverix_monimoto_rdb_DeviceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import lt.braverix.monimoto.LocaleHelper;
import lt.braverix.monimoto.connect.MonimotoStatus;
import lt.braverix.monimoto.connect.RemoteConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field access in this class goes through a realmGet$/realmSet$ pair rather than the field
 * itself. On a managed instance the Realm proxy subclass overrides these pairs to read and write
 * the database, while on an unmanaged instance the plain public fields below hold the values.
 */
public class Device  extends RealmObject implements lt_braverix_monimoto_rdb_DeviceRealmProxyInterface {
    public Integer id;

    public Integer profile;
    public String deviceid;
    public String name;
    public String address;
    public String pin;
    public String phone;
    public Integer language;
    public Integer normalpingtimout;
    public Integer stillpingtimout;
    public Integer movingpingtimout;
    public Integer startmovementtime;
    public Integer stopmovementtime;

    public String imei;
    /**
     * Holds the values 0 or 1; isNewHomeCompatible and isBleConnectable branch on it.
     */
    public Integer clouddevice;
    /**
     * Registration state: 0 is tested as registered by isRegistered, 1 is written when the proxy
     * reports "active" false, and 2 is the constructor default, which isRegistrationInitiated
     * treats as not initiated.
     */
    public Integer registered;
    public String digitsUserid;

    public Integer battery;
    public Integer connection;
    public Date lastConnection;
    public String fwVersfion;
    public String batteryProfile;

    public Integer gsmlevel;
    public String gsmoperator;

    public String istring;
    public String akey;
    public String btAccessKey;
    public String blename;
    public Integer localsmartkey;
    public Integer movementticks;
    public Integer movementlevel;
    /**
     * Signal strength banded by getConnectionImageId; the constructor default of 0 falls in the
     * "connected" band.
     */
    public Integer rssi;

    public Integer status;
    /**
     * Semaphore flags are filled by updateSemaphores, and nonzero means an error. Any nonzero
     * value among simcard, simpin, gsm, apn and proxy, plus blekeys while unregistered, makes
     * isHardwareSemaphoresOk return false.
     */
    public Integer blekeys;
    public Integer simcard;
    public Integer pinattempt;
    public Integer simpin;
    public Integer proxy;
    public Integer gsm;
    public Integer apn;
    public Integer isOldSync;
    public Integer gpsonnormalping;
    /**
     * Holds one of the five status constants declared below; statusControllerStatus maps any other
     * value to MonimotoStatus.STATUS.
     */
    public Integer devicestatus;
    /**
     * Held in milliseconds. It is written from System.currentTimeMillis() and from the proxy
     * "updatedAt" value multiplied by 1000, and updateStatusResponse compares against it to decide
     * whether proxy status is newer.
     */
    public Long updatedat;
    /**
     * Held in seconds. updateFromCloud compares it with the cloud "actualTime", the BLE path
     * stores updatedat / 1000, and lastUpdateString multiplies it by 1000 before formatting.
     */
    public Long dataupdatedat;
    public Integer lastMessageType;
    /**
     * Kept private and reached through getIsLiveTracking/setIsLiveTracking; liveTracking treats
     * the values 1 and 2 as active.
     */
    private Integer isLiveTracking;
    /**
     * disarmStart is a timestamp in seconds and disarmDuration is a count of hours: isDisarmed and
     * disarmedTill compute the end as disarmStart + disarmDuration * 3600 seconds.
     */
    public Long disarmStart;
    public Long disarmDuration;
    public Integer forceAlarmStatus;
    public String  iccid;

    public Boolean simNative;
    public Integer simStatus;
    /**
     * Both SIM payment values are seconds since the epoch, with 0 meaning not set;
     * simPaidUntilString multiplies by 1000 and the top-up checks compare with
     * System.currentTimeMillis() / 1000.
     */
    public Long simPaidAt;
    public Long simPaidUntil;

    public Integer lastDeviceDataId;
    public Integer lastMessageId;

    /**
     * Key slots indexed by position. initKeys appends three of them, updateBLEKeyResoponse
     * addresses them by index, and updateDeviceData numbers them from 1 in list order.
     */
    public RealmList<Key> keys;

    /**
     * Values stored in devicestatus. saveDisarm writes PROXYSTATUS when disarming and NORMALSTATUS
     * otherwise, and the BLE status path ends with NORMALSTATUS.
     */
    public static final int NORMALSTATUS = 0;
    public static final int ALARMNOMOTIONSTATUS = 1;
    public static final int ALARMSTATUS = 2;
    public static final int DISARMEDSTATUS = 3;
    public static final int PROXYSTATUS = 4;

    /**
     * Last GSM report. isLastGsmBatterError treats a connection value of 3 as a battery error, and
     * isLastGsmNetworkError treats 1 or 2 as a network error; resetLastGsmInfoWithCloudIfNeeded
     * clears the timestamp and connection but keeps the level.
     */
    public Long lastGsmTimeStamp;
    public Integer lastGsmLevel;
    public Integer lastGsmConnection;

    /**
     * Writes through the setter rather than the private field, so that on a managed instance the
     * proxy stores the value.
     */
    public void setIsLiveTracking(Integer liveTrackingState){
        realmSet$isLiveTracking(liveTrackingState);
    }

    public Integer getIsLiveTracking() {
        return realmGet$isLiveTracking();
    }


    /**
     * Returns with only a log line when the object is not managed, because createObject and adding
     * to the managed keys list need a live Realm. Otherwise it adds key slots 0, 1 and 2 inside a
     * single transaction on rdb.realm, so it must not be called while that Realm is already in a
     * transaction.
     */
    public void initKeys(final DBHelper rdb) {
        if (!isManaged()) {
            Log.d("INITKEYS", "device is not managed!!!");
            return;
        }
        rdb.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Integer i = 0;
                while (i < 3) {
                    addKeyForPosition(i, rdb);
                    i = i + 1;
                }
            }
        });
    }

    /**
     * The primary key is rdb.nextKeyID() + position, with nextKeyID evaluated again for each slot.
     * defaults() runs before the position is set, so the explicit position is not overwritten. A
     * null position is stored as 0.
     */
    private void addKeyForPosition(Integer position, DBHelper rdb) {
        Key key = rdb.realm.createObject(Key.class,rdb.nextKeyID() + position);
        key.defaults();
        if (position == null) {
            key.realmSet$position(0);
        } else {
            key.realmSet$position(position);
        }
        Log.d("key","key position " + key.realmGet$position());
        this.realmGet$keys().add(key);
    }

    /**
     * Clears the SIM, PIN, GSM, APN and proxy flags whenever the status is normal, warning or
     * alert, but leaves blekeys and pinattempt as they are. It is called inside
     * updateStatusResponse's transaction and after devicestatus has already been updated there.
     */
    private void resetHardwareSemaphoreFlagsIfNeeded() {
        if (this.realmGet$devicestatus() == NORMALSTATUS || this.realmGet$devicestatus() == ALARMNOMOTIONSTATUS ||this.realmGet$devicestatus() == ALARMSTATUS ) { // normal or warning or alert
            this.realmSet$simcard(0);
            this.realmSet$simpin(0);
            this.realmSet$gsm(0);
            this.realmSet$apn(0);
            this.realmSet$proxy(0);
        }
    }

    /**
     * Sums the decimal digits of a non-negative number, which the checksum uses to fold a doubled
     * digit: 14 gives 1 + 4 = 5, and 0 gives 0.
     */
    private int sumDig(int n){
        int sum = 0;
        while (n > 0) {
            sum = sum + n % 10;
            n = n / 10;
        }
        return sum;
    }

    /**
     * Parsing comes first so that any string that is not a number is rejected before the length
     * check. The string must then have exactly 15 characters, and a value of zero is rejected.
     */
    private boolean isValidImei(String imei) {
        long value = 0;
        try {
            value = Long.parseLong(imei);
        } catch(NumberFormatException e) {
            return false;
        }
        if (imei.length()!=15) {
            return false;
        }
        if (value == 0) {
            return false;
        }
        // Luhn checksum over the 15 digits
        int sum=0;
        // Digits are read from the right end while digitIndex counts down from 15, so the digits
        // at even left-to-right positions 2, 4, …, 14 are doubled. For example, a doubled 8
        // becomes 16 and contributes sumDig(16) = 7.
        int digitIndex=15;
        while (digitIndex >= 1) {
            int digit=(int)(value%10);
            if (digitIndex%2 == 0)  {
                digit=2*digit;
            }
            sum=sum+sumDig(digit);
            value/=10;
            digitIndex--;
        }

        // The sum must be a multiple of 10, and the extra sum != 0 test rejects an all-zero digit
        // sum.
        return (sum%10)==0 && sum != 0;
    }

    /**
     * Chooses the raw MAC text. The stored address is used when it is non-empty and does not start
     * with "000000". Otherwise the text after the first three characters of blename is used when
     * blename is longer than 3, starts with "m" (either case) and contains "."; failing that, the
     * same test is applied to name; failing both, the result is "".
     */
    private String safeAddressInfoString() {
        if (this.realmGet$address() != null && this.realmGet$address().length() > 0 && !this.realmGet$address().startsWith("000000")) {
            return this.realmGet$address();
        } else if (this.realmGet$blename() == null || this.realmGet$blename().length() <= 3 || !this.realmGet$blename().toLowerCase().startsWith("m") ||this.realmGet$blename().indexOf(".") < 0) {
            if (this.realmGet$name().length() > 3 && this.realmGet$name().toLowerCase().startsWith("m") && this.realmGet$name().indexOf(".") >= 0) {
                return this.realmGet$name().substring(3);
            } else  {
                return "";
            }
        } else {
            return this.realmGet$blename().substring(3);
        }
    }

    /**
     * A 17-character result is returned unchanged as an already colon-separated MAC, a
     * 12-character result is split into six pairs, and any other length yields null. For example,
     * "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
     */
    public String safeAddress() {
        Log.d("CONN", "safeaddress blename " + this.realmGet$blename() + " address " + this.realmGet$address());
        String result = safeAddressInfoString();
        if (result.length() == 17) {
            return result;
        } else if (result.length() == 12) {
            return result.substring(0, 2) + ":" + result.substring(2, 4) + ":" + result.substring(4, 6) + ":" + result.substring(6, 8) + ":" + result.substring(8, 10) + ":" + result.substring(10);
        }
        return null;
    }

    /**
     * Derives the DFU address by adding one to the last octet of a colon-separated MAC. Input
     * shorter than 16 characters, or with fewer than six parts, gives "". A last part that is not
     * hex makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    public static String dfuAddressString(String mac) {
        if (mac == null || mac.length() < 16) {
            return "";
        }
        String[] parts = mac.split(":");
        if (parts.length < 6) {
            return "";
        }

        // 255 wraps to 0 so the octet stays one byte: "AA:BB:CC:DD:EE:FF" becomes
        // "AA:BB:CC:DD:EE:00", and "…:0F" becomes "…:10".
        Integer dfuMac = Integer.parseInt(parts[parts.length-1], 16);
        if (dfuMac == 255) {
            dfuMac = 0;
        } else {
            dfuMac++;
        }
        String hexMac = Integer.toHexString(dfuMac).toUpperCase();
        // Integer.toHexString drops leading zeros, so values below 16 are padded back to two
        // digits; for example, 5 becomes "05".
        if (hexMac.length() <= 1) {
            hexMac = "0" + hexMac;
        }
        String result = "";
        // Copies every part except the last, each followed by a colon, so a MAC with more than six
        // parts keeps all of its leading parts.
        for (int i = 0; i < parts.length - 1; i++) {
            result = result + parts[i] + ":";
        }

        result = result + hexMac;
        return result;
    }

    /**
     * Works on the raw text from safeAddressInfoString rather than on safeAddress. A 12-character
     * value without colons therefore fails the length-16 check and yields "".
     */
    public String dfuAddress() {
        return Device.dfuAddressString(safeAddressInfoString());
    }

    /**
     * Replaces every "mm" in blename with "dfu"; a null blename throws.
     */
    public String dfuName() {
        return this.realmGet$blename().replace("mm","dfu");
    }

    /**
     * Formats a millisecond epoch value with milliseconds and a numeric zone offset, using the US
     * locale so the log output does not vary with the device locale.
     */
    public String logMiliseconds(Long ms) {
        Date date = new Date(ms);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(date);
    }

    /**
     * Applies a proxy status object inside a single transaction when rdb is non-null. The full
     * status is applied only when the proxy's updatedAt is not older than the local updatedat.
     * Otherwise only counters, firmware, ICCID, SIM and tracking fields are refreshed. Battery
     * profile, access key and blename are applied in both cases. Returns true only when the full
     * status was applied.
     */
    public Boolean updateStatusResponse(JSONObject data, Realm rdb) {
        boolean result = false;
        if (rdb != null) {
            rdb.beginTransaction();
        }
        try {
            // The payload is logged from a copy with btAesKey removed, so the caller's object
            // keeps the key and the key does not reach the log.
            JSONObject loggedData = new JSONObject(data.toString());
            loggedData.remove("btAesKey");
            Log.d("DBHelper-UPD",loggedData.toString());
            // An active proxy record maps to 0 (registered) and an inactive one maps to 1.
            this.realmSet$registered(getSafe(data.getBoolean("active"), false) ? 0 : 1);
            // The proxy sends seconds while updatedat holds milliseconds, so the value is
            // multiplied by 1000; an updatedAt of 100 becomes 100000.
            Long proxyUpdateAt = getSafe(data.getLong("updatedAt"), 0L) * 1000;

            Long compareAt = this.realmGet$updatedat();
            compareAt.compareTo(proxyUpdateAt);
            // Accepts the proxy data when the local value is null or 0, or is older than or equal
            // to the proxy's value. For example, local 5000 with proxy 5000 is applied, but local
            // 6000 with proxy 5000 goes to the skip branch.
            if (compareAt == null || compareAt.equals(0L) || (compareAt.compareTo(proxyUpdateAt) < 0 || compareAt.equals(proxyUpdateAt))) {
                result = true;
                Log.d("updatestatus", "saving status from proxy");
                this.realmSet$devicestatus(getSafe(data.getInt("status"), 0));

                this.realmSet$updatedat(proxyUpdateAt);

                Log.d("UPDATEDATT", "updateStatusResponse " + this.realmGet$updatedat() + " " + logMiliseconds(this.realmGet$updatedat()));


                this.realmSet$disarmStart(getSafe(data.getLong("disarmStart"), 0L));
                this.realmSet$disarmDuration(getSafe(data.getLong("disarmDuration"), 0L));
                this.realmSet$lastMessageType(getSafe(data.getInt("lastMessageType"), 0));
                this.realmSet$profile(getSafe(data.getInt("profile"), 0));
                this.realmSet$isLiveTracking(getSafe(data.getInt("tracking"), 0));

                this.realmSet$lastMessageId(getSafe(data.getInt("lastMessageId"), 0));
                this.realmSet$lastDeviceDataId(getSafe(data.getInt("lastDeviceDataId"), 0));
                // Both helpers get a null Realm because this method already holds the transaction,
                // and opening a second one inside it would nest transactions.
                updateFirmwareVersionIfNeeded(getSafe(data.getString("fwVersion"), "0.0.0.0"), null);
                updateIccidIfNeeded(getSafe(data.getString("iccid"), null), null);

                // simPaidAt uses optLong, so a missing key gives 0 instead of throwing, unlike the
                // getLong-based lines around it.
                this.realmSet$simPaidAt(data.optLong("simPaidAt", 0));
                this.realmSet$simPaidUntil(getSafe(data.getLong("simPaidUntil"), 0L));
                this.realmSet$simNative(getSafe(data.getBoolean("simNative"), true));
                this.realmSet$simStatus(getSafe(data.getInt("simStatus"), 0));

                // Both resets read devicestatus and updatedat, so they must run after those fields
                // are written above.
                this.resetHardwareSemaphoreFlagsIfNeeded();
                this.resetLastGsmInfoWithCloudIfNeeded();



            } else {
                // The proxy data is older than local state here, so status, disarm window, message
                // type and profile are kept. Only the fields below are taken from the payload.
                Log.d("UPDATEDATT", "skipping status from proxy " + proxyUpdateAt + " " + logMiliseconds(proxyUpdateAt) + " vs updatedat:" + logMiliseconds(this.realmGet$updatedat()));
                // getSafe falls back to the current stored value for these two identifiers.
                this.realmSet$lastMessageId(getSafe(data.getInt("lastMessageId"), this.realmGet$lastMessageId()));
                this.realmSet$lastDeviceDataId(getSafe(data.getInt("lastDeviceDataId"), this.realmGet$lastDeviceDataId()));
                updateFirmwareVersionIfNeeded(getSafe(data.getString("fwVersion"), "0.0.0.0"), null);
                updateIccidIfNeeded(getSafe(data.getString("iccid"), null), null);

                this.realmSet$simPaidAt(data.optLong("simPaidAt", 0));
                this.realmSet$simPaidUntil(getSafe(data.getLong("simPaidUntil"), 0L));
                this.realmSet$isLiveTracking(getSafe(data.getInt("tracking"), 0));
                this.realmSet$simNative(getSafe(data.getBoolean("simNative"), true));
                this.realmSet$simStatus(getSafe(data.getInt("simStatus"), 0));
            }
            // Runs for both branches. Battery profile defaults to "Jauch" and the access key
            // defaults to "".
            this.realmSet$batteryProfile(getSafe(data.getString("batteryProfile"), "Jauch"));
            this.realmSet$btAccessKey(getSafe(data.getString("btAesKey"), ""));
            // An empty blename from the proxy leaves the stored name alone.
            String blename = getSafe(data.getString("blename"), "");
            if (!blename.isEmpty()) {
                this.realmSet$blename(blename);
            }
            Log.d("BATTPROF", "GOT " + this.realmGet$batteryProfile());
            Log.d("CONNN", "Device.updateStatusResponse btAccessKey set: " + (this.realmGet$btAccessKey() != null && !this.realmGet$btAccessKey().isEmpty()));

        } catch (JSONException e) {
            Log.d("updatestatus", e.toString());
        }
        if (rdb != null) {
            rdb.commitTransaction();
        }
        return result;
    }

    /**
     * Stores the cloud battery level only when "actualTime" is at or after dataupdatedat, so an
     * older reading never replaces a newer one. For example, with dataupdatedat 200, an actualTime
     * of 200 is applied and 199 returns false.
     */
    public Boolean updateFromCloud(JSONObject data, Realm rdb) {
        try {
            Long atime = getSafe(data.getLong("actualTime"), 0L);
            if (atime.compareTo(this.realmGet$dataupdatedat()) >= 0) {
                if (rdb != null) {
                    rdb.beginTransaction();
                }
                try {
                this.realmSet$battery(getSafe(data.getInt("batteryLevel"),0));
                Log.d("BBATTERY", "saving from cloud " +  this.realmGet$battery() + " " + this.realmGet$dataupdatedat() + "<-" + atime );
                this.realmSet$dataupdatedat(atime);
                } finally {
                if (rdb != null) {
                    rdb.commitTransaction();
                }
                }
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            Log.d("updateFromCloud", e.toString());
            return false;
        }
    }

    /**
     * Runs updateFromCloud first; that call opens and commits its own transaction, so this
     * method's transaction starts only after it and the two do not nest. When the cloud data is
     * older, nothing else is applied and false is returned.
     */
    public Boolean updateDeviceData(JSONObject data, Realm rdb, Context context) {
        boolean result = false;
        result = updateFromCloud(data, rdb);
        if (!result) {
            return false;
        }
        if (rdb != null) {
            rdb.beginTransaction();
        }
        try {
            // A missing or null "iccid" is stored as the literal "UNKNOWN".
            this.realmSet$iccid(getSafe(data.getString("iccid"), "UNKNOWN"));
        } catch (JSONException e) {
            Log.d("updateDeviceData", e.toString());
        }
        // Keys receive 1-based numbers in list order: the key at list index 0 is told it is key 1.
        Integer keyPosition = 1;
        for (Object keyObject : this.realmGet$keys()) {
            Key keyItem = (Key) keyObject;
            keyItem.updateFromCloud(data, keyPosition,context);
            keyPosition = keyPosition + 1;
        }
        if (rdb != null) {
            rdb.commitTransaction();
        }
        return result;
    }

    /**
     * Calls updateLastKeyCheck on every key even after one returns false, because the latch below
     * only records the first false result. For example, key results true, false, true give false.
     */
    public Boolean updateKeyCheck(Realm rdb) {
        Boolean result = true;
        for (Object keyObject : this.realmGet$keys()) {
            Key keyItem = (Key) keyObject;
            Boolean keyResult = keyItem.updateLastKeyCheck(this, rdb);
            if (result) {
                result = keyResult;
            }
        }

        return result;
    }

    /**
     * Skips null and the literal text "null", which a JSON null coerced to a string can produce.
     */
    public void updateIccidIfNeeded(String value, Realm realm) {
        if (value == null || value.equals("null")){
            return;
        }
        updateIccid(value, realm);
    }

    /**
     * When realm is null the caller must supply the transaction, as updateStatusResponse does.
     */
    public void updateIccid(String value, Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$iccid(value);
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    public void updateFirmwareVersionIfNeeded(String value, Realm realm) {
        if (value == null || value.equals("0.0.0.0") || value.equals("null")) {
            return;
        }
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$fwVersfion(value);
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    /**
     * Stores 1 for "force": true and 0 for false. A missing key returns false with nothing
     * written.
     */
    public Boolean updateForceAlarm(JSONObject data, Realm rdb) {
        try {
            this.updateForceAlarm((data.getBoolean("force") ? 1 : 0), rdb);
        } catch (JSONException e) {
            Log.d("update force alarm", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Writes the local disarm result inside one transaction. Disarming stores PROXYSTATUS with
     * message type 101, and arming stores NORMALSTATUS with message type 1.
     */
    public Boolean saveDisarm(Boolean disarm, JSONObject data, Realm rdb) {
        try {
            if (rdb != null) {
                rdb.beginTransaction();
            }
            this.realmSet$devicestatus( disarm ? PROXYSTATUS : NORMALSTATUS);
            this.realmSet$lastMessageType(disarm ?  101 : 1);
            // Stamping local time in milliseconds makes updateStatusResponse skip later proxy data
            // whose updatedAt is older than this moment.
            this.realmSet$updatedat(System.currentTimeMillis());
            Log.d("UPDATEDATT", "saveDisarm " + this.realmGet$updatedat() + " " + logMiliseconds(this.realmGet$updatedat()));


            this.realmSet$disarmStart(getSafe(data.getLong("disarmStart"), 0L));
            this.realmSet$disarmDuration(getSafe(data.getLong("disarmDuration"), 0L));
            if (rdb != null) {
                rdb.commitTransaction();
            }
            return true;
        } catch (JSONException e) {
            Log.d("updateFromCloud", e.toString());
            if (rdb != null) {
                rdb.commitTransaction();
            }
            return false;
        }
    }

    /**
     * registered uses 0 for registered, 1 for inactive and 2 for not initiated, as read by
     * isRegistered and isRegistrationInitiated.
     */
    public void saveRegistered(Integer registered, Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$registered(registered);
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    /**
     * Stores all three values of one GSM report together, so the report's timestamp, level and
     * connection code stay consistent.
     */
    public void updateLastGsmInfo(Long atime, Integer level, Integer status, Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$lastGsmTimeStamp(atime);
        this.realmSet$lastGsmLevel(level);
        this.realmSet$lastGsmConnection(status);
        if (realm != null) {
            realm.commitTransaction();
        }

    }

    /**
     * Clears only the timestamp and connection code; lastGsmLevel keeps its last value.
     */
    public void resetLastGsmInfo(Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$lastGsmTimeStamp(0L);
        this.realmSet$lastGsmConnection(0);
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    /**
     * Takes no Realm because it only runs inside updateStatusResponse's transaction. In alarm or
     * normal status, a GSM report older than or equal to updatedat (or a zero timestamp) is
     * cleared, so a newer status hides an earlier GSM error.
     */
    public void resetLastGsmInfoWithCloudIfNeeded() {
        if ((this.isAlarm() || this.realmGet$devicestatus() == Device.NORMALSTATUS) ) { //ALARM STATUS OR NORMAL
            Log.d("lastgsm","updatedat: "+ this.realmGet$updatedat() + "  lastGsmTimeStamp: " + this.realmGet$lastGsmTimeStamp());
            // Compares the two timestamps directly; with updatedat 5000 and lastGsmTimeStamp 4000
            // the GSM info is cleared, and with 6000 it is kept.
            if (this.realmGet$lastGsmTimeStamp() == 0 || this.realmGet$updatedat() >= this.realmGet$lastGsmTimeStamp()) {
                this.realmSet$lastGsmConnection(0);
                this.realmSet$lastGsmTimeStamp(0L);
            }
        }
    }

    /**
     * Copies the decoded BLE semaphore map, then stamps lastConnection and updatedat with the
     * current time. When a Realm is given but the object has been deleted or its Realm closed, the
     * method returns before opening a transaction.
     */
    public void updateSemaphores(Map statusData, Realm realm) {
        if (realm != null && !isValid()) {
            return;
        }
        if (realm != null) {
            realm.beginTransaction();
        }
        // Each value is cast to Integer, so a map entry of another type throws ClassCastException;
        // a missing entry stores null.
        this.realmSet$status((Integer) statusData.get("status"));
        this.realmSet$blekeys((Integer) statusData.get("blekeys"));
        this.realmSet$simcard((Integer) statusData.get("simcard"));
        this.realmSet$simpin((Integer) statusData.get("simpin"));
        this.realmSet$pinattempt((Integer) statusData.get("pinattempt"));
        this.realmSet$gsm((Integer) statusData.get("gsm"));
        this.realmSet$apn((Integer) statusData.get("apn"));
        this.realmSet$proxy((Integer) statusData.get("proxy"));
        this.realmSet$lastConnection(Calendar.getInstance().getTime());
        this.realmSet$updatedat(System.currentTimeMillis());
        Log.d("UPDATEDATT", "updateSemaphores " + this.realmGet$updatedat() + " " + logMiliseconds(this.realmGet$updatedat()));

        if (realm != null) {
            realm.commitTransaction();
        }
    }

    public static String versionStringInResponse(Map versionData) {
        Integer major = (Integer) versionData.get("major");
        Integer minor = (Integer) versionData.get("minor");
        Integer build = (Integer) versionData.get("build");
        Integer internal = (Integer) versionData.get("internal");
        if (major == null || minor == null || build == null ||internal == null) {
            return "0.0.0.0";
        }
        return major + "." + minor + "." + build + "." + internal;
    }

    /**
     * Uses the same four-part assembly as versionStringInResponse but returns false on a missing
     * part, then defers to the string overload.
     */
    public static Boolean fwLanguageSupport(Map versionData) {
        Integer major = (Integer)  versionData.get("major");
        Integer minor = (Integer)  versionData.get("minor");
        Integer build = (Integer) versionData.get("build");
        Integer internal = (Integer) versionData.get("internal");
        if (major == null || minor == null || build == null ||internal == null) {
            return false;
        }
        return Device.fwLanguageSupport(major + "." + minor + "." + build + "." + internal);
    }

    /**
     * Maps a version string to a firmware tier that the feature gates compare against. A string
     * shorter than 7 characters or with fewer than 4 parts gives 0, and a part that is not an
     * integer throws NumberFormatException.
     */
    public static Integer firmwareVersionNumber(String v) {
        if (v == null || v.length() < 7) {
            return 0;
        }
        String[] parts = v.split("\\.");
        if (parts.length < 4) {
            return 0;
        }

        Integer major = Integer.parseInt(parts[0]);
        Integer minor = Integer.parseInt(parts[1]);
        Integer build = Integer.parseInt(parts[2]);
        Integer internal = Integer.parseInt(parts[3]);

        if (major >= 2) {
            return 7;
        } else if (major == 1 && minor >= 2) {
            return 5; //BOND LESS
        } else if (major == 1 && minor < 2) {
            return 4;
        } else if (major == 0 && minor > 10) {
            return 3;
        } else if (major == 0 && minor == 10 && build > 5) {
            return 3;
        } else if (major == 0 && minor == 10 && build == 5 && internal >= 61) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Derives the hardware tier from the same firmware string: any major above 0 gives 2, major 0
     * gives 1, and malformed input gives 0 as in the firmware parser. Only the first part affects
     * the result.
     */
    public static Integer hardwareVersionNumber(String v) {
        if (v == null || v.length() < 7) {
            return 0;
        }
        String[] x = v.split("\\.");
        if (x.length < 4) {
            return 0;
        }
        Integer major = Integer.parseInt(x[0]);
        Integer minor = Integer.parseInt(x[1]);
        Integer build = Integer.parseInt(x[2]);
        Integer internal = Integer.parseInt(x[3]);
        if (major > 0) {
            return 2;
        } else {
            return 1;
        }
    }

    public Integer fwVersionNumber() {
        return Device.firmwareVersionNumber(this.realmGet$fwVersfion());
    }

    /**
     * Reads fwVersfion, not a separate hardware field, so dfuSupported follows the firmware major
     * number.
     */
    public Integer hwVersionNumber() {
        return Device.hardwareVersionNumber(this.realmGet$fwVersfion());
    }

    public static boolean isBondless (String oldFw) {
        return  (Device.firmwareVersionNumber(oldFw) >= 5 );
    }

    public boolean isBondless() {
        return Device.isBondless(this.realmGet$fwVersfion());
    }

    public static boolean shouldRemoveBond (String oldFw, String newFw) {
        return ((!Device.isBondless(oldFw)) && Device.isBondless(newFw));
    }

    public boolean shouldRemoveBond (String newFw) {
        return Device.shouldRemoveBond(this.realmGet$fwVersfion(), newFw);
    }

    public static Boolean fwLanguageSupport(String v) {
       if (v == null || v.length() < 7) {
            return false;
        }
        String[] x = v.split("\\.");
        if (x.length < 4) {
            return false;
        }
        Integer major = Integer.parseInt(x[0]);
        Integer minor = Integer.parseInt(x[1]);
        Integer build = Integer.parseInt(x[2]);
        if (major > 0 || (major == 0 && (minor > 10 || (minor == 10 && build >= 5)))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored language only when the firmware tier is at least 1 and LocaleHelper
     * accepts that language for the tier. Otherwise it returns 0, as it does when no language is
     * stored.
     */
    public Integer getLanguageId() {
        if (this.realmGet$language() == null) {
            return 0;
        }
        if (this.fwVersionNumber() >= 1 && LocaleHelper.isLanguageSupported(this.realmGet$language(), this.fwVersionNumber())) {
            return this.realmGet$language();
        }
        return 0;
    }

    /**
     * A registered device (registered == 0) gets the data-error wording, and any other
     * registration state gets the APN wording; apnInfoString follows the same split.
     */
    public Integer apnStatusString() {
        if (this.realmGet$registered() == 0) {
            return R.string.data_error_status;
        } else {
            return R.string.apn_error_status;
        }
    }

    public Integer apnInfoString() {
        if (this.realmGet$registered() == 0) {
            return R.string.data_error_try_to_fix;
        } else {
            return R.string.apn_error_set_apn_settings;
        }
    }

    /**
     * A GSM connection code of 3 overrides the battery level. Otherwise levels up to 4 are empty,
     * 5 to 19 are replace, and 20 and above are ok.
     */
    public Integer batteryStatusString() {
        Log.d("DeviceBattery", this.realmGet$battery().toString());
        if (this.realmGet$lastGsmConnection() == 3) {
            return R.string.battery_empty; // dead battery
        } else if (this.realmGet$battery() <= 4) {
            return R.string.battery_empty;
        } else if (this.realmGet$battery() <= 19) {
            return R.string.battery_replace;
        } else {
            return R.string.battery_ok;
        }
    }

    /**
     * Bands are tested from weakest upward: -200 or lower is off, up to -110 is one bar, up to -90
     * is two, up to -70 is three, and up to 0 is full. A positive value is off. For example, -95
     * falls in the two-bar band.
     */
    public Integer getConnectionImageId() {
        if (this.realmGet$rssi() <= -200) {
            return R.drawable.ux2_connectedoff_2;
        } else if (this.realmGet$rssi() <=-110) {
            return R.drawable.ux2_c1_2;
        } else if (this.realmGet$rssi() <=-90) {
            return R.drawable.ux2_c2_2;
        } else if (this.realmGet$rssi() <=-70) {
            return R.drawable.ux2_c3_2;
        } else if (this.realmGet$rssi() <= 0) {
            return R.drawable.ux2_connectedon2;
        } else {
            return R.drawable.ux2_connectedoff_2;
        }
    }

    /**
     * Profile 1 selects the car image, and 0 or any other value selects the moto image.
     */
    public Integer getProfileImageId() {
        switch (this.realmGet$profile()) {
            case 0:
                return R.drawable.ux2_p_moto3x;
            case 1:
                return R.drawable.ux2_p_car3x;
            default:
                return R.drawable.ux2_p_moto3x;
        }
    }

    /**
     * A missing ping takes priority over the GSM battery code, which takes priority over the level
     * thresholds of 4 and 19.
     */
    public Integer getBatteryImageId() {
        if (isPingMissing()) {
            return R.drawable.ux2_batteryoff_3;
        } else if (this.realmGet$lastGsmConnection() == 3) {
            return R.drawable.ux2_b0_3;
        } else if (this.realmGet$battery() <= 4) {
            return R.drawable.ux2_b0_3;
        } else if (this.realmGet$battery() <= 19) {
            return R.drawable.ux2_b1o;
        } else {
            return R.drawable.ux2_b5_3;
        }
    }

    /**
     * Same order as getBatteryImageId, with one extra case: a zero battery on an unregistered
     * device shows the grey image rather than the empty one.
     */
    public Integer getBatteryOldImageId() {
        if (isPingMissing()) {
            return R.drawable.ux2_batteryoff_3k;
        } else if (this.realmGet$lastGsmConnection() == 3) {
            return R.drawable.ux2_b0_3k;
        } else if (this.realmGet$battery() == 0 && !isRegistered()) {
            return R.drawable.ux2_b3_grey_2k;
        } else if (this.realmGet$battery() <= 4) {
            return R.drawable.ux2_b0_3k;
        } else if (this.realmGet$battery() <= 19) {
            return R.drawable.ux2_b1o_3;
        } else {
            return R.drawable.ux2_b5_3k;
        }
    }

    /**
     * True only when the device is in proxy status and the last message type is 100.
     */
    public Boolean isPingMissing() {
        MonimotoStatus s = statusControllerStatus();
        if (s == MonimotoStatus.PROXY && this.realmGet$lastMessageType() == 100) {
            return true;
        }
        return false;
    }

    /**
     * NORMALSTATUS splits into DISARMED or OK depending on whether the disarm window from
     * isDisarmed is still open, so the same stored code can show two states over time.
     */
    public MonimotoStatus statusControllerStatus() {
        switch (this.realmGet$devicestatus()) {
            case NORMALSTATUS:
                return this.isDisarmed() ? MonimotoStatus.DISARMED : MonimotoStatus.OK;
            case ALARMNOMOTIONSTATUS:
                return MonimotoStatus.WARNING;
            case ALARMSTATUS:
                return MonimotoStatus.ALERT;
            case DISARMEDSTATUS:
                return MonimotoStatus.DISARMED;
            case PROXYSTATUS:
                return MonimotoStatus.PROXY;
            default:
                return MonimotoStatus.STATUS;
        }
    }

    public Boolean simIsNative(){
        return this.realmGet$simNative();
    }

    public Boolean simIsDeactivated(){
        return this.realmGet$simStatus() == 1 ;
    }

    /**
     * A native SIM that has no paid-until time and a status of 0 is treated as not yet in a
     * payment cycle.
     */
    public Boolean simNotPayingYet(){
        return simIsNative() && this.realmGet$simPaidUntil() == 0 && (this.realmGet$simStatus() == 0);
    }

    /**
     * Non-native SIMs and those not yet paying are never flagged, and a deactivated SIM always is.
     * Otherwise the check is true within two weeks of the paid-until time, and also after it has
     * passed, because the difference is then negative.
     */
    public Boolean simShouldBeToppedUp(){
        if (!simIsNative() || simNotPayingYet()) {
            return false;
        }
        if (simIsDeactivated()) {
            return true;
        }

        // paid period ends within two weeks (in seconds)
        return (this.realmGet$simPaidUntil() - System.currentTimeMillis() / 1000 <= 1209600L);
    }

    /**
     * Unlike simShouldBeToppedUp, this ignores whether the SIM is native and only requires a
     * non-zero paid-until time. The inequality is the same: for example, paid-until 2,000,000
     * triggers once the current time in seconds exceeds 790,400.
     */
    public Boolean isTopupWarning() {
        if (this.realmGet$simPaidUntil() == null || this.realmGet$simPaidUntil() == 0) {
            return false;
        } else {
            // paid period ends within two weeks (in seconds)
            return (this.realmGet$simPaidUntil() - 1209600L < (new Date()).getTime() / 1000);
        }
    }

    /**
     * Checks in priority order: non-native, deactivated, due for top-up, then ok.
     * simCardStatusAnimation uses the same order with animation file names.
     */
    public Integer simCardStatusImageId(){
        if (!this.simIsNative()) {
            return R.drawable.ux2_status_unkown_2;
        } else if (this.simIsDeactivated()) {
            return R.drawable.ux2_status_not_2;
        } else if (this.simShouldBeToppedUp()) {
            return R.drawable.ux2_status_noping_2;
        } else {
            return R.drawable.ux2_status_ok_2;
        }
    }

    public String simCardStatusAnimation() {
        if (!this.simIsNative()) {
            return "";
        } else if (this.simIsDeactivated()) {
            return "error-check-mark.json";
        } else if (this.simShouldBeToppedUp()) {
            return "orange-check-mark.json";
        } else {
            return "green-check-mark.json";
        }
    }

    /**
     * Returns "" for non-native SIMs and for those not yet paying, and otherwise gives the
     * activated-until text with the formatted date.
     */
    public String simCardStatusString(Context context){
        if (!this.simIsNative()) {
            return "";
        } else if (this.simIsDeactivated()) {
            return context.getString(R.string.iccid_deactivated);
        } else if (this.simNotPayingYet()) {
            return "";
        } else {
            return context.getString(R.string.iccid_activated_until) + " " + simPaidUntilString(context);
        }
    }

    /**
     * simPaidUntil is in seconds, so it is multiplied by 1000 for Date. The default
     * SimpleDateFormat uses the default locale's short pattern.
     */
    public String simPaidUntilString(Context context) {
        if (this.realmGet$simPaidUntil() != null && this.realmGet$simPaidUntil() != 0) {
            Date time = new Date(this.realmGet$simPaidUntil() * 1000L);
            DateFormat df = new SimpleDateFormat();
            return df.format(time);
        } else {
            return context.getString(R.string.unknown_data);
        }
    }

    public Boolean supportsSimCardMenu(){
        return this.fwVersionNumber() >= 2;
    }

    public Boolean supportsApnChange(){
        Integer fwv = this.fwVersionNumber();
        return  fwv >= 2 && fwv < 7;
    }

    public Boolean supportsPhoneChange(){
        return this.fwVersionNumber() < 7;
    }

    public Boolean isBandScanCompatible() {
        return this.fwVersionNumber() >= 7;
    }

    /**
     * True when the device battery is at or below 19, or any visible key reports a battery
     * warning. The loop returns false at the first invalid key, so keys after it are not examined.
     */
    public Boolean batteryWarning() {
        if (!this.isValid()) {
            return false;
        }
        if (this.realmGet$battery() <= 19) {
            return true;
        }
        for (Object keyObject : this.realmGet$keys()) {
            Key keyItem = (Key) keyObject;
            if (!keyItem.isValid()) {
                return false;
            }
            if (keyItem.realmGet$visible() == 1 && keyItem.batteryWarning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same key scan as batteryWarning without the device battery test, so
     * batteryWarningLastMessageType can tell a key warning (5) from a device warning (4).
     */
    public Boolean batteryKeyWarning() {
        if (!this.isValid()) {
            return false;
        }
        for (Object keyObject : this.realmGet$keys()) {
            Key keyItem = (Key) keyObject;
            if (!keyItem.isValid()) {
                return false;
            }
            if (keyItem.realmGet$visible() == 1 && keyItem.batteryWarning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives the message type shown for a normal device from battery state. Non-normal status and
     * existing types 4 or 5 are returned as stored. For example, normal with type 1 and battery 10
     * gives 4. Normal with battery 50 and a key warning gives 5. Normal with battery 50, no key
     * warning and stored type 5 falls back to 1, and otherwise the stored type is returned.
     */
    public Integer batteryWarningLastMessageType() {
        if (this.realmGet$devicestatus() != NORMALSTATUS) {
            return this.realmGet$lastMessageType();
        }
        if (this.realmGet$lastMessageType() == 4 || this.realmGet$lastMessageType() == 5) {
            return this.realmGet$lastMessageType();
        }
        Integer calculatedLastMessageType = this.realmGet$lastMessageType();
        if (this.realmGet$devicestatus() == NORMALSTATUS) {
            // 4: device battery warning, 5: key battery warning
            if (this.realmGet$battery() <= 19) {
                calculatedLastMessageType = 4;
            } else if (this.batteryKeyWarning()) {
                calculatedLastMessageType = 5;
            } else if (calculatedLastMessageType == 5) {
                calculatedLastMessageType = 1;
            }
        }
        return calculatedLastMessageType;
    }

    /**
     * Only the constructor default of 2 counts as not initiated; both 0 and 1 count as initiated.
     */
    public Boolean isRegistrationInitiated() {
        return this.realmGet$registered() != 2;
    }

    public Boolean isRegistered() {
        return this.realmGet$registered() == 0;
    }

    /**
     * A null IMEI returns false before validation; the constructor's "" fails validation because
     * it does not parse as a number.
     */
    public boolean isImeiOk() {
        if (this.realmGet$imei() == null) {
            return false;
        }
        return isValidImei(this.realmGet$imei());
    }

    /**
     * The blekeys flag counts only while unregistered. For example, a registered device with
     * blekeys 1 and all other flags 0 passes, while the same device unregistered fails.
     */
    public boolean isHardwareSemaphoresOk() {
        Integer error = 0;
        if (!this.isRegistered()) {
            if (this.realmGet$blekeys() != 0) {
                error += 1;
            }
        }
        if (this.realmGet$simcard() != 0) {
            error += 1;
        }
        if (this.realmGet$simpin() != 0) {
            error += 1;
        }
        if (this.realmGet$gsm() != 0) {
            error += 1;
        }
        if (this.realmGet$apn() != 0) {
            error += 1;
        }
        if (this.realmGet$proxy() != 0) {
            error += 1;
        }
        return error == 0;
    }

    /**
     * Both hardware semaphores and registration must pass, so an unregistered device is never ok
     * here even with every flag 0.
     */
    public boolean isSemaphoresOk() {
        Integer sum = 0;
        if (!this.isHardwareSemaphoresOk()) {
            sum += 1;
        }

        if (!this.isRegistered()) {
            sum += 1;
        }
        return sum == 0;
    }

    /**
     * Returns false in two cases: a registered tier-1 device with semaphore errors and clouddevice
     * 0, or an unregistered device with semaphore errors whose clouddevice is not 1. Every other
     * combination returns true.
     */
    public Boolean isNewHomeCompatible() {
        if (this.realmGet$registered() == 0 && this.fwVersionNumber() == 1 && !this.isHardwareSemaphoresOk() && this.realmGet$clouddevice() == 0) {
            return false;
        }
        if (this.realmGet$registered() != 0 && !this.isHardwareSemaphoresOk() && this.realmGet$clouddevice() != 1) {
            return false;
        }
        return true;
    }

    public boolean isDeviceHome2Compatable() {
        return isNewHomeCompatible();
    }

    /**
     * True when the key semaphore reports an error and the device is not registered.
     */
    public Boolean shouldSolveKeysWithSemaphore() {
        return this.realmGet$blekeys() != 0 && this.realmGet$registered() != 0;
    }

    /**
     * Requires a null or non-negative tracking state, firmware tier 2 or higher, and a true result
     * from RemoteConfigManager.isLiveTrackingDisabled for this firmware tier and version string.
     * If any one of these is not met, the result is false.
     */
    public boolean trackingIsAvailable(){
        if ((this.realmGet$isLiveTracking() == null || this.realmGet$isLiveTracking() >= 0) && this.fwVersionNumber() >= 2 && RemoteConfigManager.getInstance().isLiveTrackingDisabled(firmwareVersionNumber(this.realmGet$fwVersfion()), this.realmGet$fwVersfion())) {
            return true;
        }
        return false;
    }

    public boolean liveTracking() {
        return this.realmGet$isLiveTracking() == 1 || this.realmGet$isLiveTracking() == 2;
    }

    /**
     * A semaphore or registration problem overrides the status image; otherwise DeviceLog picks
     * the image from the status code and the battery-adjusted message type.
     */
    public Integer getDeviceStatusImagID() {
        if (!this.isSemaphoresOk()) {
            return R.drawable.ux2_status_alert_3;
        }
        return DeviceLog.imageName(this.realmGet$devicestatus(), this.batteryWarningLastMessageType());
    }

    /**
     * A deactivated SIM overrides everything with the alarm icon. Otherwise the large status
     * images are mapped to their list-sized equivalents, and any other image passes through
     * unchanged.
     */
    public Integer getDeviceListStatusImageName() {
        Integer image = this.getDeviceStatusImagID();
        if (this.simIsDeactivated()) {
            return R.drawable.ux2_s_alarm3x;
        }
        switch (image) {
            case R.drawable.ux2_status_noping_3: return R.drawable.ux2_s_notok3x;
            case R.drawable.ux2_status_alert_3: return R.drawable.ux2_s_notok3x;
            case R.drawable.ux2_status_not_3: return R.drawable.ux2_s_alarm3x;
            case R.drawable.ux2_status_ok_3: return R.drawable.ux2_s_ok3x;
            default: return  image;
        }
    }

    /**
     * The getSafe overloads return the fallback only for null. Because JSONObject.getX calls throw
     * on a missing key instead of returning null, the fallbacks apply only where a method can
     * yield null.
     */
    public static String getSafe(String field, String safe) {
        if (field == null) {
            return  safe;
        } else {
            return field;
        }
    }

    public static Boolean getSafe(Boolean field, Boolean safe) {
        if (field == null) {
            return  safe;
        } else {
            return field;
        }
    }

    public static Integer getSafe(Integer field, Integer safe) {
        if (field == null) {
            return  safe;
        } else {
            return field;
        }
    }

    public static Long getSafe(Long field, Long safe) {
        if (field == null) {
            return  safe;
        } else {
            return field;
        }
    }

    /**
     * Returns the end of the disarm window as a Date, or null when either value is 0. For example,
     * start 1000 and duration 2 give (1000 + 7200) * 1000 milliseconds.
     */
    public Date disarmedTill() {
        if (this.realmGet$disarmStart() == 0 || this.realmGet$disarmDuration() == 0) {
            return null;
        }
        return new Date((this.realmGet$disarmStart() + this.realmGet$disarmDuration() * 3600) * 1000);
    }

    /**
     * Alarm states are never reported as disarmed. Otherwise the window end in seconds (start +
     * hours * 3600) is compared with the current time in seconds, and a window ending exactly now
     * counts as over.
     */
    public Boolean isDisarmed() {
        if (this.realmGet$devicestatus() == ALARMNOMOTIONSTATUS || this.realmGet$devicestatus() == ALARMSTATUS) {
            return false;
        }
        if (this.realmGet$disarmStart() == 0) {
            return false;
        }
        Long disarmTillTimestamp = this.realmGet$disarmStart() + this.realmGet$disarmDuration() * 3600;
        Long nowTimestamp = Calendar.getInstance().getTime().getTime() / 1000;
        return disarmTillTimestamp > nowTimestamp;
    }

    public Boolean isAlarm() {
        return this.realmGet$devicestatus() == ALARMNOMOTIONSTATUS || this.realmGet$devicestatus() == ALARMSTATUS;
    }

    public Boolean isDisarmedStatus() {
        return this.realmGet$devicestatus() == DISARMEDSTATUS;
    }

    /**
     * Proxy status with message type 101 (written by saveDisarm when disarming) or 2; canbeArmed
     * checks the same condition.
     */
    public Boolean isDisarmPendingStatus() {
        return this.realmGet$devicestatus() == PROXYSTATUS && (this.realmGet$lastMessageType() == 101 || this.realmGet$lastMessageType() == 2);
    }

    /**
     * Only an alarm or no-motion alarm that is not inside an open disarm window can be disarmed.
     */
    public Boolean canbeDisarmed() {
        if (this.isDisarmed()) {
            return false;
        }
        return this.realmGet$devicestatus() == ALARMSTATUS || this.realmGet$devicestatus() == ALARMNOMOTIONSTATUS;
    }

    public Boolean canbeArmed() {
        return this.realmGet$devicestatus() == PROXYSTATUS && (this.realmGet$lastMessageType() == 101 || this.realmGet$lastMessageType() == 2);
    }

    public Boolean keyBatteryInfoIsAvailable() {
        return this.fwVersionNumber() >= 2;
    }

    public Boolean dfuSupported() {
        return this.hwVersionNumber() >= 2;
    }

    public Boolean isKeySensitivityCompatible() {
        if (this.realmGet$fwVersfion() == null || this.realmGet$fwVersfion().length() < 7) {
            return false;
        }
        String[] x = this.realmGet$fwVersfion().split("\\.");
        if (x.length < 4) {
            return false;
        }
        Integer major = Integer.parseInt(x[0]);
        Integer minor = Integer.parseInt(x[1]);
        if ((major >= 1 && minor >= 1) || major >= 2) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean isLastGsmBatterError() {
        return this.realmGet$lastGsmConnection() == 3;
    }

    public Boolean isLastGsmNetworkError() {
        return this.realmGet$lastGsmConnection() == 1 || this.realmGet$lastGsmConnection() == 2;
    }

    /**
     * Applies a BLE status response in one transaction: GSM level, connection state, operator, and
     * both timestamps. It then resets message type to 1, clears the disarm window and leaves
     * devicestatus at NORMALSTATUS.
     */
    public void updateBLEStatusResoponse(Map statusData, Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        // The BLE battery value is stored only for an unregistered device or one with a GSM or APN
        // error; otherwise the battery keeps the value from the cloud path.
        if (!this.isRegistered() || this.realmGet$gsm() != 0 || this.realmGet$apn() != 0 ) {
            this.realmSet$battery((Integer) statusData.get("batery"));
        }
        this.realmSet$gsmlevel((Integer) statusData.get("gsmlevel"));
        this.realmSet$connection((Integer) statusData.get("state"));
        this.realmSet$devicestatus(((Integer) statusData.get("state")) - 1);
        this.realmSet$gsmoperator((String) statusData.get("operatorname"));
        this.realmSet$lastConnection(Calendar.getInstance().getTime());
        this.realmSet$updatedat(System.currentTimeMillis());
        Log.d("UPDATEDATT", "updateBLEStatusResoponse " + this.realmGet$updatedat() + " " + logMiliseconds(this.realmGet$updatedat()));
        // dataupdatedat is kept in seconds, so it is derived from the millisecond updatedat. A
        // later cloud reading then needs an actualTime at or after this moment to be applied.
        this.realmSet$dataupdatedat(this.realmGet$updatedat() / 1000);
        this.realmSet$lastMessageType(1);
        this.realmSet$disarmDuration(0L);
        this.realmSet$disarmStart(0L);
        this.realmSet$devicestatus(NORMALSTATUS);
        Log.d("BBATTERY", "saving from BLE " + this.realmGet$battery() + " " + this.realmGet$updatedat() +  " responseBattery " + ((Integer) statusData.get("batery")).toString());
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    /**
     * Returns false without touching any key when the slot is negative, past the end of the list,
     * or the list is null. A mismatch with the requested key number is only logged. realm is
     * passed on to the key unchanged.
     */
    public boolean updateBLEKeyResoponse(Map statusData, Integer _keyNumber, Realm realm) {

        // the slot reported in the response takes precedence
        Integer position = (Integer) statusData.get("slot");
        if (_keyNumber.intValue() != position.intValue()) {
            Log.d("Device", "UPDATED POSITION in RESPONSE differs!!!!!");
        }
        if (this.realmGet$keys() != null && position >= 0 && position < this.realmGet$keys().size()) {
            ((Key) this.realmGet$keys().get(position)).updateBLEStatusResoponse(statusData, realm);
        } else {
            Log.d("Device", "Cannot update key slot !!!!!");
            return false;
        }
        return true;
    }

    /**
     * Stores only the phone number from a general settings response.
     */
    public void updateBLEGeneralSettingsResoponse(Map responseData, Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$phone((String) responseData.get("phonenumber"));
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    /**
     * Stores only the still and moving ping intervals; the normal ping interval is not part of
     * this response.
     */
    public void updateBLEAdvancedSettingsResoponse(Map responseData, Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$stillpingtimout((Integer) responseData.get("stillping"));
        this.realmSet$movingpingtimout((Integer) responseData.get("movingping"));
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    /**
     * The disarm end from disarmedTill is passed along, so the text can include when a disarm
     * window ends, or null when there is none.
     */
    public String getDeviceStatusString(Context context) {
        return DeviceLog.deviceStatusString(this.realmGet$devicestatus(),this.realmGet$lastMessageType(), this.disarmedTill(),context);
    }

    /**
     * updatedat is in milliseconds and is formatted with the default locale pattern.
     */
    public String lastCommunicationString(Context context) {
        Date time = new Date(this.realmGet$updatedat());
        DateFormat df = new SimpleDateFormat();
        return context.getString(R.string.last_communication_status) + " " + df.format(time);
    }

    /**
     * A deactivated SIM replaces the timestamp text. Otherwise dataupdatedat, in seconds, is
     * converted to milliseconds.
     */
    public String lastUpdateString(Context context) {
        if (this.simIsDeactivated()) {
            return context.getString(R.string.iccid_deactivated);
        }
        Date time = new Date(this.realmGet$dataupdatedat() * 1000);
        DateFormat df = new SimpleDateFormat();
        return context.getString(R.string.last_update_status) + "\n" + df.format(time);
    }

    /**
     * Uses the same two-week test as isTopupWarning and returns "" when no warning applies.
     */
    public String topupHomeWarning(Context context) {
        if (isTopupWarning()) {
            return context.getString(R.string.event_text_please_topup, this.realmGet$name(), simPaidUntilString(context));
        }
        return "";
    }

    /**
     * Uses the battery-adjusted message type rather than the stored one, so a normal device with a
     * low battery shows battery info text.
     */
    public String infoStatusString(Context context) {
        Integer batteryWarningStatus = this.batteryWarningLastMessageType();
        Log.d("DEVICESTATUS", this.realmGet$deviceid() + "-" + batteryWarningStatus);
        return DeviceLog.formatedInfoText(context, DeviceLog.infoText(this.realmGet$devicestatus(), batteryWarningStatus), null);
    }

    /**
     * A registered device with an APN error gets the fix prompt instead of the status text.
     */
    public String homeInfoStatusString(Context context) {
        if (this.realmGet$registered() == 0 && this.realmGet$apn() !=0) {
            return context.getString(R.string.tap_on_warning_above_to_fix);
        }
        return infoStatusString(context);
    }

    /**
     * Firmware tiers up to 2 are treated as not needing an access key. Higher tiers need a
     * non-empty key, which updateStatusResponse fills from "btAesKey".
     */
    public boolean hasBtAccessKey() {
        if (this.fwVersionNumber() <= 2) {
            return true;
        }
        if (this.realmGet$btAccessKey() == null || this.realmGet$btAccessKey().length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * clouddevice 0 or bondless firmware (tier 5 or higher) allows a BLE connection.
     */
    public boolean isBleConnectable() {
        return this.realmGet$clouddevice() == 0 || this.isBondless();
    }

    /**
     * Returns the visible keys sorted by blename, or null when the object is no longer valid.
     */
    public RealmResults<Key> activeKeys() {
        if (!isValid()) {
            return null;
        }
        Log.d("KeyUpdateScanner", "keys in activeKeys:" +this.realmGet$keys().size() + " active Keys Count:" + activeKeysCount());
        RealmQuery query =  this.realmGet$keys().where();
        query.equalTo("visible", 1);
        return query.findAll().sort("blename");
    }

    public Integer activeKeysCount() {
        RealmQuery query =  this.realmGet$keys().where();
        query.equalTo("visible", 1);
        return Integer.valueOf( (int) query.count());
    }

    /**
     * True when the key semaphore reports no error, or when at least one key is visible.
     */
    public boolean hasActiveKeys() {
        return  this.realmGet$blekeys() == 0 || activeKeysCount() > 0;
    }

    /**
     * Zero and one have their own strings; larger counts are prefixed with the number, for example
     * "2 " plus the key count text.
     */
    public String activeKeyCountString( Context context) {
        Integer count = activeKeysCount();
        switch (count) {
            case 0:
                return context.getString(R.string.no_kyes_count);
            case 1:
                return context.getString(R.string.one_key_count);
            default:
                return count.toString() + " " +  context.getString(R.string.numberof_keys_count);
        }
    }

    /**
     * Starts from blename, or "" when it is null, and appends the IMEI label and value only when
     * an IMEI is stored.
     */
    public String nameForSettings(Context context) {
        String str = "";
        if( this.realmGet$blename() != null){
            str = this.realmGet$blename();
        }
        if (this.realmGet$imei() != null && !this.realmGet$imei().isEmpty()){
            str = str + " " + context.getString(R.string.imei_title)+ " " + this.realmGet$imei();
        }
        return str;
    }

    public String iccidString() {
        if (this.realmGet$iccid() != null) {
            return this.realmGet$iccid();
        }
        return "";
    }

    public String fwLogicalVersion() {
        Integer version = this.fwVersionNumber();
        if (version == 3) {
            version = 2;
        }
        if (version > 0) {
            return "V" + version.toString();
        } else {
            return "";
        }
    }

    /**
     * Sets every persisted field to a non-null default, so unboxing in the checks above does not
     * fail on a new object.
     */
    public Device() {
        // Realm proxies need their object context before any field access
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$deviceid("");
        this.realmSet$profile(0);
        this.realmSet$name("");
        this.realmSet$address("");
        this.realmSet$pin("0000");
        this.realmSet$phone("");
        this.realmSet$language(0);
        this.realmSet$normalpingtimout(1440);
        this.realmSet$stillpingtimout(30);
        this.realmSet$movingpingtimout(5);
        this.realmSet$startmovementtime(0);
        this.realmSet$stopmovementtime(0);

        this.realmSet$battery(0);
        this.realmSet$connection(0);

        this.realmSet$gsmlevel(0);
        this.realmSet$gsmoperator("");

        this.realmSet$istring("");
        this.realmSet$akey("");
        this.realmSet$btAccessKey("");
        this.realmSet$blename("");
        this.realmSet$localsmartkey(0);
        this.realmSet$movementticks(0);
        this.realmSet$movementlevel(1);

        this.realmSet$rssi(0);
        this.realmSet$imei("");
        this.realmSet$clouddevice(0);
        // New devices start with every semaphore flag at 1 and registered at 2.
        // isHardwareSemaphoresOk and isRegistered therefore fail until updateSemaphores and a
        // registration result replace them.
        this.realmSet$status(2);
        this.realmSet$blekeys(1);
        this.realmSet$simcard(1);
        this.realmSet$simpin(1);
        this.realmSet$pinattempt(1);
        this.realmSet$gsm(1);
        this.realmSet$apn(1);
        this.realmSet$proxy(1);
        this.realmSet$registered(2);

        this.realmSet$devicestatus(NORMALSTATUS);

        this.realmSet$updatedat(0L);
        this.realmSet$dataupdatedat(0L);
        this.realmSet$lastMessageType(1);
        this.realmSet$disarmStart(0L);
        this.realmSet$disarmDuration(0L);

        this.realmSet$digitsUserid("");
        this.realmSet$isOldSync(0);
        this.realmSet$gpsonnormalping(0);
        this.realmSet$isLiveTracking(0);
        this.realmSet$fwVersfion("0.0.0.0");
        this.realmSet$simPaidAt(0L);
        this.realmSet$simPaidUntil(0L);
        this.realmSet$lastMessageId(0);
        this.realmSet$lastDeviceDataId(0);

        this.realmSet$iccid("");
        this.realmSet$forceAlarmStatus(0);

        this.realmSet$simNative(false);
        this.realmSet$simStatus(0);

        this.realmSet$lastGsmTimeStamp(0L);
        this.realmSet$lastGsmLevel(0);
        this.realmSet$lastGsmConnection(0);

        this.realmSet$batteryProfile("Jauch");
    }

    /**
     * Stores the IMEI only if it passes the 15-digit checksum; an invalid value is logged and the
     * stored IMEI is unchanged.
     */
    public void updateImei(String imei, Realm realm) {
        Log.d("imei saved", "saving imei");
        if (isValidImei(imei)) {
            if (realm != null) {
                realm.beginTransaction();
            }
            this.realmSet$imei(imei);
            if (realm != null) {
                realm.commitTransaction();
            }
            Log.d("imei saved", realmGet$imei());
        } else {
            Log.d("imei saved", "imei not saived  invalid imei: " + imei);
        }
    }

    /**
     * forceAlarmStatus holds 1 or 0, as written by the JSON overload from the "force" flag.
     */
    public void updateForceAlarm(Integer status, Realm realm) {
        if (realm != null) {
            realm.beginTransaction();
        }
        this.realmSet$forceAlarmStatus(status);
        if (realm != null) {
            realm.commitTransaction();
        }
    }

    /**
     * String fields are escaped and quoted with JSONObject.quote, which turns null into "".
     * clouddevice and registered are written as bare numbers through toString. The output includes
     * btAccessKey.
     */
    public String exportJSONString() {
        return "{" +
                "\"blename\":" + JSONObject.quote(this.realmGet$blename()) + "," +
                "\"name\":" + JSONObject.quote(this.realmGet$name()) + "," +
                "\"deviceid\":" + JSONObject.quote(this.realmGet$deviceid()) + "," +
                "\"address\":" + JSONObject.quote(this.realmGet$address()) + "," +
                "\"phone\":" + JSONObject.quote(this.realmGet$phone()) + "," +
                "\"imei\":" + JSONObject.quote(this.realmGet$imei()) + "," +
                "\"clouddevice\":" + this.realmGet$clouddevice().toString() + "," +
                "\"registered\":" + this.realmGet$registered().toString() + "," +
                "\"digitsUserid\":" + JSONObject.quote(this.realmGet$digitsUserid()) + "," +
                "\"iccid\":" + JSONObject.quote(this.realmGet$iccid()) + "," +
                "\"btAccessKey\":" + JSONObject.quote(this.realmGet$btAccessKey()) +
                "}";
    }

    /**
     * Accessors read the plain fields on an unmanaged instance. A managed instance's proxy
     * overrides them, so the rest of the class calls these rather than the fields.
     */
    @Override
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public String realmGet$deviceid() {
        return this.deviceid;
    }

    @Override
    public Long realmGet$disarmDuration() {
        return this.disarmDuration;
    }

    @Override
    public String realmGet$akey() {
        return this.akey;
    }

    @Override
    public Integer realmGet$connection() {
        return this.connection;
    }

    @Override
    public Integer realmGet$simStatus() {
        return this.simStatus;
    }

    @Override
    public String realmGet$imei() {
        return this.imei;
    }

    @Override
    public Integer realmGet$blekeys() {
        return this.blekeys;
    }

    @Override
    public Integer realmGet$lastGsmConnection() {
        return this.lastGsmConnection;
    }

    @Override
    public Long realmGet$lastGsmTimeStamp() {
        return this.lastGsmTimeStamp;
    }

    @Override
    public Long realmGet$simPaidAt() {
        return this.simPaidAt;
    }

    @Override
    public Integer realmGet$pinattempt() {
        return this.pinattempt;
    }

    @Override
    public String realmGet$digitsUserid() {
        return this.digitsUserid;
    }

    @Override
    public Integer realmGet$forceAlarmStatus() {
        return this.forceAlarmStatus;
    }

    @Override
    public String realmGet$batteryProfile() {
        return this.batteryProfile;
    }

    @Override
    public Integer realmGet$stillpingtimout() {
        return this.stillpingtimout;
    }

    @Override
    public Integer realmGet$lastDeviceDataId() {
        return this.lastDeviceDataId;
    }

    @Override
    public Boolean realmGet$simNative() {
        return this.simNative;
    }

    @Override
    public Integer realmGet$apn() {
        return this.apn;
    }

    @Override
    public String realmGet$btAccessKey() {
        return this.btAccessKey;
    }

    @Override
    public Integer realmGet$language() {
        return this.language;
    }

    @Override
    public Integer realmGet$stopmovementtime() {
        return this.stopmovementtime;
    }

    @Override
    public Integer realmGet$proxy() {
        return this.proxy;
    }

    @Override
    public Integer realmGet$simcard() {
        return this.simcard;
    }

    @Override
    public String realmGet$fwVersfion() {
        return this.fwVersfion;
    }

    @Override
    public Long realmGet$simPaidUntil() {
        return this.simPaidUntil;
    }

    @Override
    public Integer realmGet$localsmartkey() {
        return this.localsmartkey;
    }

    @Override
    public Integer realmGet$movementlevel() {
        return this.movementlevel;
    }

    @Override
    public Integer realmGet$movingpingtimout() {
        return this.movingpingtimout;
    }

    @Override
    public Integer realmGet$devicestatus() {
        return this.devicestatus;
    }

    @Override
    public Integer realmGet$status() {
        return this.status;
    }

    @Override
    public Integer realmGet$isOldSync() {
        return this.isOldSync;
    }

    @Override
    public Integer realmGet$movementticks() {
        return this.movementticks;
    }

    @Override
    public String realmGet$phone() {
        return this.phone;
    }

    @Override
    public Integer realmGet$lastMessageType() {
        return this.lastMessageType;
    }

    @Override
    public Long realmGet$disarmStart() {
        return this.disarmStart;
    }

    @Override
    public Integer realmGet$normalpingtimout() {
        return this.normalpingtimout;
    }

    @Override
    public Long realmGet$dataupdatedat() {
        return this.dataupdatedat;
    }

    @Override
    public Integer realmGet$gsmlevel() {
        return this.gsmlevel;
    }

    @Override
    public String realmGet$iccid() {
        return this.iccid;
    }

    @Override
    public Integer realmGet$id() {
        return this.id;
    }

    @Override
    public Integer realmGet$gsm() {
        return this.gsm;
    }

    @Override
    public Integer realmGet$registered() {
        return this.registered;
    }

    @Override
    public Integer realmGet$lastGsmLevel() {
        return this.lastGsmLevel;
    }

    @Override
    public RealmList realmGet$keys() {
        return this.keys;
    }

    @Override
    public Date realmGet$lastConnection() {
        return this.lastConnection;
    }

    @Override
    public String realmGet$blename() {
        return this.blename;
    }

    @Override
    public Integer realmGet$rssi() {
        return this.rssi;
    }

    @Override
    public Long realmGet$updatedat() {
        return this.updatedat;
    }

    @Override
    public String realmGet$pin() {
        return this.pin;
    }

    @Override
    public Integer realmGet$battery() {
        return this.battery;
    }

    @Override
    public Integer realmGet$profile() {
        return this.profile;
    }

    @Override
    public Integer realmGet$clouddevice() {
        return this.clouddevice;
    }

    @Override
    public Integer realmGet$startmovementtime() {
        return this.startmovementtime;
    }

    @Override
    public Integer realmGet$gpsonnormalping() {
        return this.gpsonnormalping;
    }

    @Override
    public Integer realmGet$simpin() {
        return this.simpin;
    }

    @Override
    public String realmGet$address() {
        return this.address;
    }

    @Override
    public String realmGet$istring() {
        return this.istring;
    }

    @Override
    public Integer realmGet$isLiveTracking() {
        return this.isLiveTracking;
    }

    @Override
    public String realmGet$gsmoperator() {
        return this.gsmoperator;
    }

    @Override
    public Integer realmGet$lastMessageId() {
        return this.lastMessageId;
    }

    /**
     * Setters write the plain fields; on a managed instance the proxy's overrides store the value
     * instead, which needs an open write transaction.
     */
    @Override
    public void realmSet$lastGsmLevel(Integer lastGsmLevel) {
        this.lastGsmLevel = lastGsmLevel;
    }

    @Override
    public void realmSet$battery(Integer battery) {
        this.battery = battery;
    }

    @Override
    public void realmSet$apn(Integer apn) {
        this.apn = apn;
    }

    @Override
    public void realmSet$btAccessKey(String btAccessKey) {
        this.btAccessKey = btAccessKey;
    }

    @Override
    public void realmSet$simStatus(Integer simStatus) {
        this.simStatus = simStatus;
    }

    @Override
    public void realmSet$clouddevice(Integer clouddevice) {
        this.clouddevice = clouddevice;
    }

    @Override
    public void realmSet$simPaidAt(Long simPaidAt) {
        this.simPaidAt = simPaidAt;
    }

    @Override
    public void realmSet$devicestatus(Integer devicestatus) {
        this.devicestatus = devicestatus;
    }

    @Override
    public void realmSet$isLiveTracking(Integer isLiveTracking) {
        this.isLiveTracking = isLiveTracking;
    }

    @Override
    public void realmSet$isOldSync(Integer isOldSync) {
        this.isOldSync = isOldSync;
    }

    @Override
    public void realmSet$lastDeviceDataId(Integer lastDeviceDataId) {
        this.lastDeviceDataId = lastDeviceDataId;
    }

    @Override
    public void realmSet$lastGsmTimeStamp(Long lastGsmTimeStamp) {
        this.lastGsmTimeStamp = lastGsmTimeStamp;
    }

    @Override
    public void realmSet$istring(String istring) {
        this.istring = istring;
    }

    public void realmSet$keys(RealmList keys) {
        this.keys = keys;
    }

    @Override
    public void realmSet$forceAlarmStatus(Integer forceAlarmStatus) {
        this.forceAlarmStatus = forceAlarmStatus;
    }

    @Override
    public void realmSet$pin(String pin) {
        this.pin = pin;
    }

    @Override
    public void realmSet$simNative(Boolean simNative) {
        this.simNative = simNative;
    }

    @Override
    public void realmSet$updatedat(Long updatedat) {
        this.updatedat = updatedat;
    }

    @Override
    public void realmSet$connection(Integer connection) {
        this.connection = connection;
    }

    @Override
    public void realmSet$movementlevel(Integer movementlevel) {
        this.movementlevel = movementlevel;
    }

    @Override
    public void realmSet$simPaidUntil(Long simPaidUntil) {
        this.simPaidUntil = simPaidUntil;
    }

    @Override
    public void realmSet$localsmartkey(Integer localsmartkey) {
        this.localsmartkey = localsmartkey;
    }

    @Override
    public void realmSet$lastMessageId(Integer lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    @Override
    public void realmSet$rssi(Integer rssi) {
        this.rssi = rssi;
    }

    @Override
    public void realmSet$normalpingtimout(Integer normalpingtimout) {
        this.normalpingtimout = normalpingtimout;
    }

    @Override
    public void realmSet$digitsUserid(String digitsUserid) {
        this.digitsUserid = digitsUserid;
    }

    @Override
    public void realmSet$simpin(Integer simpin) {
        this.simpin = simpin;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public void realmSet$profile(Integer profile) {
        this.profile = profile;
    }

    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public void realmSet$blekeys(Integer blekeys) {
        this.blekeys = blekeys;
    }

    @Override
    public void realmSet$startmovementtime(Integer startmovementtime) {
        this.startmovementtime = startmovementtime;
    }

    @Override
    public void realmSet$language(Integer language) {
        this.language = language;
    }

    @Override
    public void realmSet$gpsonnormalping(Integer gpsonnormalping) {
        this.gpsonnormalping = gpsonnormalping;
    }

    @Override
    public void realmSet$dataupdatedat(Long dataupdatedat) {
        this.dataupdatedat = dataupdatedat;
    }

    @Override
    public void realmSet$gsm(Integer gsm) {
        this.gsm = gsm;
    }

    @Override
    public void realmSet$fwVersfion(String fwVersfion) {
        this.fwVersfion = fwVersfion;
    }

    @Override
    public void realmSet$stillpingtimout(Integer stillpingtimout) {
        this.stillpingtimout = stillpingtimout;
    }

    @Override
    public void realmSet$proxy(Integer proxy) {
        this.proxy = proxy;
    }

    @Override
    public void realmSet$simcard(Integer simcard) {
        this.simcard = simcard;
    }

    @Override
    public void realmSet$akey(String akey) {
        this.akey = akey;
    }

    @Override
    public void realmSet$movementticks(Integer movementticks) {
        this.movementticks = movementticks;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public void realmSet$movingpingtimout(Integer movingpingtimout) {
        this.movingpingtimout = movingpingtimout;
    }

    @Override
    public void realmSet$batteryProfile(String batteryProfile) {
        this.batteryProfile = batteryProfile;
    }

    @Override
    public void realmSet$status(Integer status) {
        this.status = status;
    }

    @Override
    public void realmSet$lastGsmConnection(Integer lastGsmConnection) {
        this.lastGsmConnection = lastGsmConnection;
    }

    @Override
    public void realmSet$stopmovementtime(Integer stopmovementtime) {
        this.stopmovementtime = stopmovementtime;
    }

    @Override
    public void realmSet$registered(Integer registered) {
        this.registered = registered;
    }

    @Override
    public void realmSet$deviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    @Override
    public void realmSet$pinattempt(Integer pinattempt) {
        this.pinattempt = pinattempt;
    }

    @Override
    public void realmSet$gsmlevel(Integer gsmlevel) {
        this.gsmlevel = gsmlevel;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$gsmoperator(String gsmoperator) {
        this.gsmoperator = gsmoperator;
    }

    @Override
    public void realmSet$lastConnection(Date lastConnection) {
        this.lastConnection = lastConnection;
    }

    @Override
    public void realmSet$imei(String imei) {
        this.imei = imei;
    }

    @Override
    public void realmSet$iccid(String iccid) {
        this.iccid = iccid;
    }

    @Override
    public void realmSet$disarmDuration(Long disarmDuration) {
        this.disarmDuration = disarmDuration;
    }

    @Override
    public void realmSet$disarmStart(Long disarmStart) {
        this.disarmStart = disarmStart;
    }

    @Override
    public void realmSet$lastMessageType(Integer lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    @Override
    public void realmSet$blename(String blename) {
        this.blename = blename;
    }

}
