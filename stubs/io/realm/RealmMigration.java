package io.realm;

/**
 * Stand-in for Realm's RealmMigration. The in-memory store starts empty in each process, so it
 * never has an older schema to migrate.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
