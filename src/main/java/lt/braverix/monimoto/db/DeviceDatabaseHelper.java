/*
 * Creates and versions the MonimotoReader.db database that Device2 and DeviceKey read and write.
 * SQLiteOpenHelper calls onCreate on the first open, and calls onUpgrade or onDowngrade when the
 * stored version differs from DATABASE_VERSION. Both of those paths drop everything and rebuild
 * it, so stored devices and keys are lost on any version change.
 */
package lt.braverix.monimoto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "MonimotoReader.db";

    public DeviceDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY," +
                "title TEXT," +
                "profile INTEGER," +
                "address TEXT," +
                "pin TEXT," +
                "language INTEGER," +
                "PHONE TEXT," +
                "normalpingtimeout INTEGER," +
                "stillpingtimeout INTEGER," +
                "movingpingtimeout INTEGER," +
                "startmovementtime INTEGER," +
                "stopmovementtime INTEGER," +
                "battery INTEGER," +
                "connection INTEGER," +
                "localsmartkey INTEGER" +
                " )");

        // Each key row points to its device through parentdevicedbid, which holds the device _id.
        // Device2.delete and DeviceKey.load select on that column, while device_id holds the key's
        // own id as DeviceKey stores it.
        db.execSQL("CREATE TABLE key (_id INTEGER PRIMARY KEY," +
                "title TEXT," +
                "position INTEGER," +
                "keytype INTEGER," +
                "device_id INTEGER," +
                "status INTEGER," +
                "battery INTEGER," +
                "rssi INTEGER," +
                "tamper INTEGER," +
                "onoff INTEGER," +
                "parentdevicedbid INTEGER" +
                " )");

        db.execSQL("CREATE INDEX index_device_id ON key ( device_id )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard all data and recreate the schema
        db.execSQL("DROP TABLE IF EXISTS device");
        db.execSQL("DROP TABLE IF EXISTS key");
        // Dropping the key table already removes this index in SQLite, so IF EXISTS keeps this
        // step from failing.
        db.execSQL("DROP INDEX IF EXISTS index_device_id");
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
