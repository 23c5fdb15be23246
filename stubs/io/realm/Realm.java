// Stand-in for Realm's io.realm.Realm (the real one needs Realm's native core): a handle on the process-wide in-memory Store.
package io.realm;

import android.content.Context;

public class Realm implements java.io.Closeable {
    private static volatile RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static void init(Context context) {
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** The first open creates the store at the configured version; a later, higher version runs the migration once. */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        Store.open(configuration, true);
        return new Realm();
    }

    /** Forgets the whole store (objects, stored schema and version); the next open creates it afresh. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        Store.clear();
        return true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Writes are exclusive across threads; change listeners hear of them after the outermost transaction ends. */
    public void executeTransaction(Transaction transaction) {
        Store.write(() -> transaction.execute(this));
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return Store.copyIn(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return Store.copyIn(object, true);
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return Store.copyOut(realmObject);
    }

    /** A handle holds nothing of its own: the store lives on for the process. */
    @Override
    public void close() {
    }

    public void deleteAll() {
        Store.deleteAll();
    }
}
