// Stand-in for Realm's io.realm.RealmMigration: run by the in-memory Store when the configured schema version is above the stored one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
