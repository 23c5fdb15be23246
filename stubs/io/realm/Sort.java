// Stand-in for Realm's io.realm.Sort: the order for RealmQuery.sort.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
