package io.realm;

/**
 * Stand-in for Realm's DynamicRealm: only the shape a RealmMigration is written against. The
 * in-memory store never migrates, so none is ever made.
 */
public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
