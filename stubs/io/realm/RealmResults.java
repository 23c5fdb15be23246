// Stand-in for Realm's io.realm.RealmResults: a live list that re-runs its RealmQuery against the in-memory Store on every read.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.run().get(location);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    /** Iterates a snapshot, so deleting while iterating is safe (as with Realm's own iterators). */
    @Override
    public Iterator<E> iterator() {
        return query.run().iterator();
    }

    public void deleteFromRealm(int location) {
        Store.delete(get(location));
    }

    public boolean deleteAllFromRealm() {
        List<E> all = query.run();
        for (E e : all) Store.delete(e);
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Store.watch(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Store.unwatch(this, listener);
    }
}
