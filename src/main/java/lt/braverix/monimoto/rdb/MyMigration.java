/*
 * Upgrades a stored Realm schema from any older version by adding the fields that the Device,
 * DeviceLog and Key classes need. migrate runs every block whose threshold is above the stored
 * version, in ascending order, so a database several versions behind gets each change in between
 * once. Blocks from version 20 on also fill the new required columns of existing rows with
 * explicit defaults through transform. Versions 0 and 2 are first raised by one, which changes no
 * schema.
 */
package lt.braverix.monimoto.rdb;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class MyMigration implements RealmMigration {

	@Override
	public void migrate (DynamicRealm realm, long oldVersion, long newVersion) {
		// DynamicRealm exposes an editable schema
		RealmSchema schema = realm.getSchema();

		// Raising 0 to 1 changes nothing that follows, because every later block tests oldVersion
		// < 6 or higher and both values pass all of them.
		if(oldVersion == 0){
			Log.d("realmmgr", "realm migrating from version 0");
			oldVersion += 1;
		}

		// Likewise 2 becomes 3, which still passes every later check; only the logged version
		// differs.
		if(oldVersion == 2){
			Log.d("realmmgr", "realm migrating from version 2");
			oldVersion += 1;
		}

		Log.d("realmmgr", "realm migration version " + oldVersion + " "+ newVersion);

		// The blocks add up. For example, a stored version of 15 skips all blocks through < 15 and
		// runs those for 16 up to 28.
		if (oldVersion < 6) {
			Log.d("realmmgr", "realm migrating from version 5");
			// Realm's addField fails if the field already exists, so each field must be added by
			// exactly one block.
			schema.get("Device").addField("isLiveTracking", int.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 10) {
			schema.get("DeviceLog").addField("speed", int.class, FieldAttribute.REQUIRED);
			schema.get("DeviceLog").addField("tracking", int.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 11) {
			schema.get("Key").addField("keyCheck", String.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 13) {
			schema.get("Device").addField("fwVersfion", String.class, FieldAttribute.REQUIRED);
			schema.get("Device").addField("simPaidAt", Long.class, FieldAttribute.REQUIRED);
			schema.get("Device").addField("simPaidUntil", Long.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 14) {
			schema.get("DeviceLog").addField("key1Check", String.class, FieldAttribute.REQUIRED);
			schema.get("DeviceLog").addField("key2Check", String.class, FieldAttribute.REQUIRED);
			schema.get("DeviceLog").addField("key3Check", String.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 15) {
			schema.get("Device").addField("lastMessageId", int.class, FieldAttribute.REQUIRED);
			schema.get("Device").addField("lastDeviceDataId", int.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 16) {
			schema.get("Device").addField("iccid", String.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 17) {
			schema.get("Device").addField("forceAlarmStatus", int.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 18) {
			schema.get("Device").addField("simNative", Boolean.class, FieldAttribute.REQUIRED);
			schema.get("Device").addField("simStatus", Boolean.class, FieldAttribute.REQUIRED);
		}

		// The block above added simStatus as a Boolean. This one drops it and adds it again as an
		// int, so old values are discarded, not converted. Both blocks run for versions below 18,
		// and the removal depends on that earlier add.
		if (oldVersion < 19) {
			schema.get("Device").removeField("simStatus");
			schema.get("Device").addField("simStatus", int.class, FieldAttribute.REQUIRED);
		}

		if (oldVersion < 20) {
			// transform runs the function on every existing Device right after the column is
			// created, writing an explicit 0; chaining works because addField returns the class
			// schema.
			schema.get("Device").addField("lastGsmTimeStamp", Long.class, FieldAttribute.REQUIRED).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					obj.setLong("lastGsmTimeStamp", 0L);
				}
			});
			schema.get("Device").addField("lastGsmLevel", int.class, FieldAttribute.REQUIRED).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					obj.setInt("lastGsmLevel", 0);
				}
			});
			schema.get("Device").addField("lastGsmConnection", int.class, FieldAttribute.REQUIRED).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					obj.setInt("lastGsmConnection", 0);
				}
			});

		}

		if (oldVersion < 21) {
			schema.get("Key").addField("batteryUpdatedAt", Long.class, FieldAttribute.REQUIRED).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					obj.setLong("batteryUpdatedAt", 0L);
				}
			});
		}

		if (oldVersion < 22) {
			schema.get("Device").addField("batteryProfile", String.class, FieldAttribute.REQUIRED).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					// Existing devices receive a fixed battery profile string as their default.
					obj.setString("batteryProfile", "Jauch");
				}
			});
		}

		if (oldVersion < 26) {
			schema.get("Device").addField("btAccessKey", String.class, FieldAttribute.REQUIRED).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					// Existing devices get an empty access key.
					obj.setString("btAccessKey", "");
				}
			});
		}

		if (oldVersion < 28) {
			schema.get("DeviceLog").addField("cellidAccuracy", Long.class, FieldAttribute.REQUIRED).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					// Existing log entries get an accuracy of 0.
					obj.setLong("cellidAccuracy", 0L);
				}
			});
		}
	}
}
