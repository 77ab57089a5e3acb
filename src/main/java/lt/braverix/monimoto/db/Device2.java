/*
 * Maps one row of the SQLite device table onto public fields and writes it back. The constructor
 * loads the row whose _id equals the given id through load. Callers then change fields and call
 * save, which inserts when rowId is null and otherwise updates the row with that _id. The columns
 * array and the ContentValues keys in insert and update must match the schema built by
 * DeviceDatabaseHelper. delete removes the device along with the key rows that point to it through
 * parentdevicedbid.
 */
package lt.braverix.monimoto.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Device2 {
    /**
     * Primary key of the stored row; null means the row is not stored yet, which makes save
     * insert. It is set by load and by insert.
     */
    public Long rowId;
    public Integer profile;
    public String title;
    public String address;
    public String pin;
    public String phone;
    public String label;
    public Integer language;
    public Integer normalPingTimeout;
    public Integer stillPingTimeout;
    public Integer movingPingTimeout;
    public Integer startMovementTime;
    public Integer stopMovementTime;
    public Integer battery;
    public Integer connection;
    public Integer localSmartKey;
    /**
     * Id that load uses to select the row; it equals rowId after a successful load or insert.
     */
    public Long dbId;
    /**
     * Projection for load. Every column that load reads with getColumnIndexOrThrow must be listed
     * here, or that call throws IllegalArgumentException.
     */
    String[] columns = {
            "_id",
            "title",
            "profile",
            "address",
            "pin",
            "language",
            "PHONE",
            "normalpingtimeout",
            "stillpingtimeout",
            "movingpingtimeout",
            "startmovementtime",
            "stopmovementtime",
            "battery",
            "connection",
            "localsmartkey"

    };

    /**
     * _id is the primary key, so the query returns at most one row and this order does not change
     * the result.
     */
    String sortOrder = "_id ASC";


    /**
     * id must be non-null, since load calls toString on it. If no row matches, every field except
     * dbId stays null, so a later save inserts a new row instead of updating one.
     */
    public Device2(Long id, DeviceDatabaseHelper dbHelper) {

        dbId = id;
        load(dbHelper);

    }

    private long insert(DeviceDatabaseHelper dbHelper) {

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("title", title);

        values.put("address", address);
        values.put("profile", profile);
        values.put("pin", pin);
        values.put("language", language);
        values.put("PHONE", phone);
        values.put("normalpingtimeout", normalPingTimeout);
        values.put("stillpingtimeout", stillPingTimeout);
        values.put("movingpingtimeout", movingPingTimeout);
        values.put("startmovementtime", startMovementTime);
        values.put("stopmovementtime", stopMovementTime);
        values.put("battery", battery);
        values.put("connection", connection);
        values.put("localsmartkey", localSmartKey);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("device", null, values);
        // SQLiteDatabase.insert returns -1 on error, and in that case rowId and dbId hold -1
        // rather than null.
        rowId = new Long(newRowId);
        dbId = rowId;
        return newRowId;

    }

    private long update(DeviceDatabaseHelper dbHelper) {

        long num = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("title", title);

        values.put("address", address);
        values.put("profile", profile);
        values.put("pin", pin);
        values.put("language", language);
        values.put("PHONE", phone);
        values.put("normalpingtimeout", normalPingTimeout);
        values.put("stillpingtimeout", stillPingTimeout);
        values.put("movingpingtimeout", movingPingTimeout);
        values.put("startmovementtime", startMovementTime);
        values.put("stopmovementtime", stopMovementTime);
        values.put("battery", battery);
        values.put("connection", connection);
        values.put("localsmartkey", localSmartKey);

        // Which row to update, based on the ID
        String selection = "_id = ?";
        // rowId is non-null here, because save only calls update in that case.
        String[] selectionArgs = {rowId.toString()};

        int count = 0;
        // The single update runs inside a transaction. endTransaction in finally commits only if
        // setTransactionSuccessful was reached, and it rolls back when update throws.
        try {
            db.beginTransaction();

            count = db.update(
                    "device",
                    values,
                    selection,
                    selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Returns rowId when a row changed and 0 when no row had that _id, for example when the
        // row was deleted in the meantime; save ignores this value.
        num = (count == 0) ? 0 : rowId;
        return num;

    }

    public void load(DeviceDatabaseHelper dbHelper) {

        String selection = "_id= ?";
        String[] selectionArgs = {dbId.toString()};

        SQLiteDatabase db = dbHelper.getReadableDatabase();


        Cursor cursor = db.query(
                "device",   // The table to query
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
                // Fields are overwritten only when a row matches; otherwise they keep their
                // previous values.
                dbId = new Long(cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));
                rowId = dbId;

                profile = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("profile")));

                address = cursor.getString(
                        cursor.getColumnIndexOrThrow("address"));
                title = cursor.getString(
                        cursor.getColumnIndexOrThrow("title"));

                pin = cursor.getString(
                        cursor.getColumnIndexOrThrow("pin"));

                phone = cursor.getString(
                        cursor.getColumnIndexOrThrow("PHONE"));

                language = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("language")));
                normalPingTimeout = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("normalpingtimeout")));
                stillPingTimeout = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("stillpingtimeout")));
                movingPingTimeout = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("movingpingtimeout")));
                startMovementTime = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("startmovementtime")));
                stopMovementTime = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("stopmovementtime")));
                battery = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("battery")));
                connection = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("connection")));
                localSmartKey = new Integer(cursor.getInt(
                        cursor.getColumnIndexOrThrow("localsmartkey")));
            }
            cursor.close();
        }
    }

    /**
     * Deletes the key rows whose parentdevicedbid equals this rowId, then the device row itself.
     * It returns true in every case and does not check how many rows either delete removed.
     */
    public boolean delete(DeviceDatabaseHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Define 'where' part of query.
        String selection = "parentdevicedbid = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(this.rowId) };
        // Issue SQL statement.
        db.delete("key", selection, selectionArgs);
        String selection2 = "_id = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs2 = { String.valueOf(this.rowId) };
        // Issue SQL statement.
        db.delete("device", selection2, selectionArgs2);

        return true;

    }

    /**
     * Picks insert or update by whether rowId is null, then returns the resulting rowId, or 0 if
     * it is still null. Example: a new device with rowId null is inserted, SQLite assigns 5, and
     * save returns 5; the next save updates the row where _id = 5.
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
}
