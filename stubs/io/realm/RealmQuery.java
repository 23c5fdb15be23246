// Stand-in for Realm's io.realm.RealmQuery: filters and sorts the in-memory Store's objects of one class by (dotted) field paths.
package io.realm;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Class<E> type;
    private Predicate<Object> filter = o -> true;
    private Comparator<Object> order;

    RealmQuery(Class<E> type) {
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return match(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return match(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return match(fieldName, value, false);
    }

    /** Nulls sort first in ascending order, as in Realm; a null link on the path reads as a null value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Store.checkPath(type, fieldName);
        order = (a, b) -> {
            Comparable x = (Comparable) Store.path(a, fieldName);
            Object y = Store.path(b, fieldName);
            int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            return sortOrder == Sort.DESCENDING ? -r : r;
        };
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> all = run();
        return all.isEmpty() ? null : all.get(0);
    }

    List<E> run() {
        return Store.select(type, filter, order);
    }

    private RealmQuery<E> match(String fieldName, Object value, boolean equal) {
        // Only the path's existence is checked, so a value of the wrong type simply never matches,
        // while Realm throws IllegalArgumentException on a field type mismatch.
        Store.checkPath(type, fieldName);
        Predicate<Object> before = filter;
        filter = o -> before.test(o) && same(Store.path(o, fieldName), value) == equal;
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }
}
