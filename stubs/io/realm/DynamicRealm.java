// Stand-in for Realm's io.realm.DynamicRealm: gives migrations (and tests) the in-memory Store's stored schema.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    /** Opens the store without migrating; a store that does not exist yet is created at the configured version. */
    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        Store.open(configuration, false);
        return new DynamicRealm();
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
