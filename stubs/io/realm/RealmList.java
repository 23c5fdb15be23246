// Stand-in for Realm's io.realm.RealmList: a plain ArrayList (Java, so Moshi's Kotlin factory leaves it to the app's RealmListJsonAdapter).
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
