package io.realm;

/**
 * Stand-in for Realm's RealmSchema: only the shape a RealmMigration is written against. The
 * in-memory store never migrates, so none is ever made.
 */
public abstract class RealmSchema {
    public abstract RealmObjectSchema get(String className);
}
