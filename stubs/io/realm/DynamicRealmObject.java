package io.realm;

/**
 * Stand-in for Realm's DynamicRealmObject: only the shape a RealmMigration is written against.
 * The in-memory store never migrates, so none is ever made.
 */
public abstract class DynamicRealmObject {

    public abstract void setLong(String fieldName, long value);

    public abstract void setInt(String fieldName, int value);

    public abstract void setString(String fieldName, String value);
}
