// Stand-in for Realm's io.realm.RealmObject: base of the app's models; validity, deletion and change listeners through the in-memory Store.
package io.realm;

public abstract class RealmObject implements RealmModel {
    // Set when the Store holds this instance. Transient, so Moshi and the Store's copies skip it.
    transient boolean managed;

    /** An object never stored is valid; a stored one stays valid until it is deleted. */
    public final boolean isValid() {
        return !managed || Store.contains(this);
    }

    public final void deleteFromRealm() {
        if (!managed) throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        Store.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (!managed) throw new IllegalArgumentException("Only objects managed by Realm can be observed.");
        Store.watch(this, listener);
    }

    public final void removeAllChangeListeners() {
        Store.unwatch(this, null);
    }
}
