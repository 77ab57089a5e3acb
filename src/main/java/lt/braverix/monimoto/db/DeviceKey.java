/*
 * Represents one key slot of a device as a row in the key table, identified by its parent device's
 * rowId and its position. The three-argument constructor loads the matching row. applyResponse
 * copies a parsed device reply into the fields and saves them, inserting when rowId is null and
 * updating otherwise. A key without a title gets one derived from its type, both on load and when
 * a reply arrives. The icon getters turn battery and rssi percentages into indexes for icon
 * arrays.
 */
package lt.braverix.monimoto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Map;

public class DeviceKey {
    public Long rowId;
    public Integer position;

    public Integer keyType;
    public Integer status;
    public Integer battery;
    public Integer rssi;
    public Integer tamper;
    public String title;
    public String deviceId;
    public Integer onOff;
    /**
     * Parent device. Its rowId fills parentdevicedbid on save and selects the row on load, so the
     * device must already have a non-null rowId.
     */
    public Device2 device;

    private Integer[] batteryIcons = new Integer[]{

    };

    private Integer[] rssiIcons = new Integer[]{

    };

    /**
     * Projection for load; each column read with getColumnIndexOrThrow must appear here.
     */
    String[] columns = {
            "_id",
            "title",
            "position",
            "keytype",
            "device_id",
            "status",
            "battery",
            "rssi",
            "tamper",
            "onoff",
            "parentdevicedbid"
    };

    /**
     * Rows are selected by parent and position, so this order matters only if several rows share
     * both values.
     */
    String sortOrder = "position ASC";

    public DeviceKey() {
        deviceId = "";
        keyType = 0;
        title = "Unknown";
        status = 0;
    }

    /**
     * pos and pDevice.rowId must be non-null, since load calls toString on both. When no row
     * matches, rowId stays null and the other fields keep their defaults, so the first save
     * inserts.
     */
    public DeviceKey(Integer pos, Device2 pDevice, DeviceDatabaseHelper dbHelper) {
        // load from DB if exists or create empty object
        position = pos;
        device = pDevice;
        title = "";
        load(dbHelper);
    }

    private long insert(DeviceDatabaseHelper dbHelper) {

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("title", title);

        values.put("position", position);
        values.put("keytype", keyType);
        values.put("device_id", deviceId);
        values.put("status", status);
        values.put("battery", battery);
        values.put("rssi", rssi);
        values.put("tamper", tamper);
        values.put("onoff", onOff);
        values.put("parentdevicedbid", device.rowId);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("key", null, values);
        // SQLiteDatabase.insert returns -1 on error, and that value then becomes rowId.
        rowId = new Long(newRowId);
        return newRowId;

    }

    private long update(DeviceDatabaseHelper dbHelper) {
        long num = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("title", title);

        values.put("position", position);
        values.put("keytype", keyType);
        values.put("device_id", deviceId);
        values.put("status", status);
        values.put("battery", battery);
        values.put("rssi", rssi);
        values.put("tamper", tamper);
        values.put("onoff", onOff);
        values.put("parentdevicedbid", device.rowId);

        // Which row to update, based on the ID
        String selection = "_id = ?";
        String[] selectionArgs = {rowId.toString()};

        int count = 0;
        try {
            db.beginTransaction();

            count = db.update(
                    "key",
                    values,
                    selection,
                    selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Returns rowId if a row with that _id was updated, otherwise 0; save ignores this value.
        num = (count == 0) ? 0 : rowId;

        return num;
    }

    public void load(DeviceDatabaseHelper dbHelper) {

        String selection = "parentdevicedbid= ? AND position= ?";
        String[] selectionArgs = {device.rowId.toString(), position.toString()};

        SQLiteDatabase db = dbHelper.getReadableDatabase();


        Cursor cursor = db.query(
                "key",   // The table to query
                columns,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );
        cursor.moveToFirst();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rowId = new Long(cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));
                position = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("position")));
                title = cursor.getString(
                        cursor.getColumnIndexOrThrow("title"));
                keyType = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("keytype")));
                deviceId = cursor.getString(
                        cursor.getColumnIndexOrThrow("device_id"));

                status = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("status")));
                battery = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("battery")));
                rssi = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("rssi")));
                tamper = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("tamper")));
                onOff = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("onoff")));

                // Assigned key without a title: derive one from its type or id
                if (!(
                        deviceId.equals("0") ||
                                deviceId.equals("0000") ||
                                deviceId.equals("")
                ) && (
                        title.equals("") ||
                                title.equals("0000")
                )) {
                    // Types 1 and 2 get fixed names. Any other type takes the id from index 8
                    // onward; for example, "0123456789AB" gives "89AB".
                    if (keyType == 1) {
                        title = "Master";
                    } else if (keyType == 2) {
                        title = "Permanent";
                    } else {
                        title = deviceId.substring(8);
                    }
                }
            }
            cursor.close();
        } else {
            // Reached only when query returns null; a missing row leaves rowId null instead.
            rowId = new Long(-1);
        }
    }

    /**
     * True for "0", twelve zeros, or the empty string. A null deviceId gives false.
     */
    public boolean isUnassigned() {
        return deviceId != null && (deviceId.equals("0") ||
                deviceId.equals("000000000000") ||
                deviceId.equals(""));
    }

    /**
     * Updates this key from one parsed reply map. "slot" must be an Integer and "keyid" must be
     * non-null, because it is cast and toString is called on it. A twelve-zero keyid means the
     * slot is empty: a stored row (rowId non-null and not negative) is kept but has its deviceId
     * and title cleared, and an unstored key is not saved.
     */
    public void applyResponse(Map response, DeviceDatabaseHelper dbHelper) {
        this.position = (Integer) response.get("slot");
        if (response.get("keyid").toString().equals("000000000000")) {
            // key is removed at that position
            if (this.rowId != null && this.rowId >= 0) {
                // it was in DB, so must update
                Log.i("Key", "deleting");
                this.deviceId = "";
                this.title = "";
                this.save(dbHelper);
            }
        } else {
            this.deviceId = response.get("keyid").toString();
            // A missing "type" and a zero "type" both give keyType 0.
            if (response.get("type") != null && (Integer) response.get("type") != 0) {
                this.keyType = (Integer) response.get("type");
            } else {
                this.keyType = new Integer(0);
            }
            Log.i("UpdateWithResponse", "1.updating " + this.position.toString() + " " + this.title + " tp:" + this.keyType.toString());
            // Only an empty or placeholder title is replaced. The type-3 test is a separate if, so
            // types 1 and 2 get their names and then reach the else, which only logs. Any other
            // type keeps its empty title here, unlike in load, which falls back to part of the id.
            if (this.title == null || this.title.equals("") || this.title.equals("0000")) {

                if (this.keyType == 1) {
                    Log.i("UpdateWithResponse", "setting Master key");
                    this.title = "Master";
                } else if (this.keyType == 2) {
                    Log.i("UpdateWithResponse", "setting Permanent key");
                    this.title = "Permanent";
                }
                if (this.keyType == 3) {
                    Log.i("UpdateWithResponse", "setting Smart key");
                    this.title = "Smart";
                } else {
                    Log.i("UpdateWithResponse", "setting Address");
                }
            }
            // The remaining values are cast straight to Integer. The log that follows calls
            // toString on state and onoff, so both must be present.
            this.status = (Integer) response.get("state");
            this.battery = (Integer) response.get("battery");

            this.rssi = (Integer) response.get("rssi");

            this.tamper = (Integer) response.get("tamper");
            this.onOff = (Integer) response.get("onoff");
            Log.i("UpdateWithResponse", "2.updating " + this.position.toString() + " " + this.title + " state:" + this.status.toString() + " onoff:" + this.onOff.toString());
            this.save(dbHelper);
        }
    }

    /**
     * Same pattern as Device2.save: a null rowId inserts and takes rowId from SQLite, otherwise
     * the row with that _id is updated; it returns rowId, or 0.
     */
    public long save(DeviceDatabaseHelper dbHelper) {
        if (this.rowId == null) {
            // insert into db
            this.insert(dbHelper);
        } else {
            // update record
            this.update(dbHelper);
        }

        return (this.rowId == null) ? 0L : this.rowId;
    }

    /**
     * Splits the percentage into bands of 20. For example, battery 45 gives 45 / 20 = 2, and 95
     * gives 4 through the override, which also stops 100 from reaching index 5. battery must be
     * non-null.
     */
    public Integer getBatteryIcon() {
        Integer bat_key = battery / 20;
        if (battery >= 90) {
            bat_key = 4;
        }
        return batteryIcons[bat_key];
    }

    /**
     * Uses bands of 25. For example, rssi 60 gives 2 and 80 gives 3, and the override stops 100
     * from reaching index 4.
     */
    public Integer getRssiIcon() {
        Integer rssi_key = this.rssi / 25;
        if (this.rssi >= 75) {
            rssi_key = 3;
        }
        return rssiIcons[rssi_key];
    }

    /**
     * Returns 0 in every case.
     */
    public Integer getDefaultIcon() {
        Integer icon = 0;
        return icon;
    }


}
