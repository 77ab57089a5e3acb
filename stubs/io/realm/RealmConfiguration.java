package io.realm;

import java.io.File;

/**
 * Stand-in for Realm's RealmConfiguration: the schema version, the migration and the file name
 * (Realm's default, in the app's files directory) that the store reports. The store is kept in
 * memory, so no file is opened and the migration never runs.
 */
public class RealmConfiguration {

    final File directory;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(File directory, long schemaVersion, RealmMigration migration) {
        this.directory = directory;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public String getRealmFileName() {
        return "default.realm";
    }

    public static class Builder {

        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long schemaVersion) {
            // Realm's builder throws IllegalArgumentException on a negative version; this stores
            // any.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            // Null is also stored; Realm's builder throws then.
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(Realm.filesDir, schemaVersion, migration);
        }
    }
}
