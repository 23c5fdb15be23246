// Stand-in for Realm's native storage core: the process-wide in-memory object store behind the io.realm stand-ins.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.PrimaryKey;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

// One lock (this class) guards everything; a write transaction holds it from start to commit.
// Stored instances are the managed objects: queries hand them out, writes change them in place.
final class Store {
    static final Map<String, Set<String>> schema = new LinkedHashMap<>(); // stored class name -> field names
    private static final Map<Class<?>, LinkedHashMap<Object, Object>> tables = new HashMap<>(); // key -> object
    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();
    private static final List<Watch> watches = new ArrayList<>();
    private static Long version; // stored schema version; null while no store exists
    private static int depth; // write transaction nesting of the thread holding the lock

    private Store() {
    }

    static synchronized void open(RealmConfiguration config, boolean migrate) {
        if (version == null) {
            version = config.schemaVersion;
        } else if (config.schemaVersion < version) {
            throw new IllegalArgumentException("Provided schema version " + config.schemaVersion + " is less than last set version " + version + ".");
        } else if (migrate && config.schemaVersion > version) {
            // Realm reports a missing migration with RealmMigrationNeededException, while here it
            // is an IllegalStateException.
            if (config.migration == null) throw new IllegalStateException("Migration is required from version " + version + " to " + config.schemaVersion + ".");
            config.migration.migrate(new DynamicRealm(), version, config.schemaVersion);
            version = config.schemaVersion;
        }
    }

    static synchronized void clear() {
        tables.clear();
        schema.clear();
        version = null;
    }

    // No rollback: a transaction that throws keeps the writes it made before throwing.
    static void write(Runnable body) {
        List<Runnable> due;
        synchronized (Store.class) {
            // Nested transactions on the lock-holding thread are counted, and listeners run only
            // after the outermost one ends, while Realm throws IllegalStateException when a
            // transaction begins on a thread already in one.
            depth++;
            try {
                body.run();
            } finally {
                depth--;
            }
            if (depth > 0) return;
            due = changed();
        }
        for (Runnable r : due) r.run();
    }

    @SuppressWarnings("unchecked")
    static synchronized <E> E copyIn(E object, boolean update) {
        checkWrite();
        if (update && primaryKey(object.getClass()) == null && !contains(object))
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        return (E) copy(object, update, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    static synchronized <E> E copyOut(E object) {
        return (E) copy(object, null, new IdentityHashMap<>());
    }

    static synchronized void delete(Object object) {
        checkWrite();
        LinkedHashMap<Object, Object> t = tables.get(object.getClass());
        if (t == null || !t.values().removeIf(o -> o == object))
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        // As in Realm, links to the deleted object become null and it leaves every list.
        for (LinkedHashMap<Object, Object> table : tables.values())
            for (Object o : table.values())
                for (Field f : fields(o.getClass())) {
                    Object v = get(f, o);
                    if (v == object) set(f, o, null);
                    else if (v instanceof RealmList) ((RealmList<?>) v).removeIf(e -> e == object);
                }
    }

    static synchronized void deleteAll() {
        checkWrite();
        for (LinkedHashMap<Object, Object> t : tables.values()) t.clear();
    }

    static synchronized boolean contains(Object object) {
        LinkedHashMap<Object, Object> t = tables.get(object.getClass());
        if (t != null) for (Object o : t.values()) if (o == object) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    static synchronized <E> List<E> select(Class<E> type, Predicate<Object> filter, Comparator<Object> order) {
        List<Object> out = new ArrayList<>();
        for (Object o : table(type).values()) if (filter.test(o)) out.add(o);
        if (order != null) out.sort(order);
        return (List<E>) out;
    }

    static synchronized void checkPath(Class<?> type, String path) {
        for (String name : path.split("\\.")) type = field(type, name).getType();
    }

    static synchronized Object path(Object object, String path) {
        for (String name : path.split("\\.")) {
            if (object == null) return null;
            object = get(field(object.getClass(), name), object);
        }
        return object;
    }

    // A listener registered on a Looper thread (the app's main thread) is posted to that Looper when
    // another thread commits; otherwise it runs on the committing thread right after the commit.
    static synchronized void watch(Object owner, RealmChangeListener<?> listener) {
        // Realm refuses a listener on a thread without a Looper with IllegalStateException, while
        // here it is kept and runs on the committing thread.
        watches.add(new Watch(owner, listener, print(owner)));
    }

    static synchronized void unwatch(Object owner, RealmChangeListener<?> listener) {
        watches.removeIf(w -> w.owner == owner && (listener == null || w.listener == listener));
    }

    private static List<Runnable> changed() {
        List<Runnable> due = new ArrayList<>();
        for (Watch w : watches) {
            String now = print(w.owner);
            if (now.equals(w.print)) continue;
            w.print = now;
            Runnable call = () -> w.listener.onChange(w.owner);
            due.add(w.looper == null || w.looper == Looper.myLooper() ? call : () -> new Handler(w.looper).post(call));
        }
        return due;
    }

    // A value fingerprint of what a listener watches (object identities and field values), to tell whether a commit changed it.
    private static String print(Object owner) {
        StringBuilder sb = new StringBuilder();
        if (owner instanceof RealmObject && !contains(owner)) sb.append("deleted");
        else print(owner, sb, new IdentityHashMap<>());
        return sb.toString();
    }

    private static void print(Object v, StringBuilder sb, Map<Object, Boolean> seen) {
        if (v instanceof Collection) {
            sb.append('[');
            for (Object e : (Collection<?>) v) print(e, sb, seen);
            sb.append(']');
        } else if (v instanceof RealmModel) {
            sb.append('@').append(System.identityHashCode(v));
            if (seen.put(v, true) != null) return;
            sb.append('{');
            for (Field f : fields(v.getClass())) {
                print(get(f, v), sb, seen);
                sb.append(',');
            }
            sb.append('}');
        } else {
            sb.append(v).append(';');
        }
    }

    // update TRUE/FALSE: into the store (replace by primary key / insert); null: out of it, a detached copy.
    private static Object copy(Object v, Boolean update, Map<Object, Object> seen) {
        if (v instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (RealmList<?>) v) list.add(copy(e, update, seen));
            return list;
        }
        if (!(v instanceof RealmModel)) return v;
        Object target = seen.get(v);
        if (target != null) return target;
        if (update != null && contains(v)) return v;
        Class<?> type = v.getClass();
        Object key = null;
        if (update != null) {
            Field pk = primaryKey(type);
            key = pk == null ? new Object() : get(pk, v);
            target = table(type).get(key);
            if (target != null && !update) throw new IllegalArgumentException("Primary key value already exists: " + key + " (" + type.getSimpleName() + ")");
        }
        if (target == null) {
            target = instantiate(type);
            if (update != null) {
                if (target instanceof RealmObject) ((RealmObject) target).managed = true;
                table(type).put(key, target);
            }
        }
        seen.put(v, target);
        for (Field f : fields(type)) set(f, target, copy(get(f, v), update, seen));
        return target;
    }

    private static LinkedHashMap<Object, Object> table(Class<?> type) {
        LinkedHashMap<Object, Object> t = tables.get(type);
        if (t == null) {
            tables.put(type, t = new LinkedHashMap<>());
            Set<String> names = new LinkedHashSet<>();
            for (Field f : fields(type)) names.add(f.getName());
            schema.putIfAbsent(type.getSimpleName(), names);
        }
        return t;
    }

    private static void checkWrite() {
        if (depth == 0) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    private static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + type.getSimpleName());
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fs = fieldCache.get(type);
        if (fs == null) {
            fs = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                        f.setAccessible(true);
                        fs.add(f);
                    }
            fieldCache.put(type, fs);
        }
        return fs;
    }

    private static Object instantiate(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Watch {
        final Object owner;
        final RealmChangeListener<Object> listener;
        final Looper looper = Looper.myLooper();
        String print;

        @SuppressWarnings("unchecked")
        Watch(Object owner, RealmChangeListener<?> listener, String print) {
            this.owner = owner;
            this.listener = (RealmChangeListener<Object>) listener;
            this.print = print;
        }
    }
}
