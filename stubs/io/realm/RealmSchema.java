// Stand-in for Realm's io.realm.RealmSchema: the stored classes (by simple name) and their field names.
package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

public class RealmSchema {
    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        synchronized (Store.class) {
            Set<String> fields = Store.schema.get(className);
            return fields == null ? null : new RealmObjectSchema(className, fields);
        }
    }

    /**
     * Empty or null class names are accepted here, while Realm's create rejects them with
     * IllegalArgumentException.
     */
    public RealmObjectSchema create(String className) {
        synchronized (Store.class) {
            if (Store.schema.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
            Set<String> fields = new LinkedHashSet<>();
            Store.schema.put(className, fields);
            return new RealmObjectSchema(className, fields);
        }
    }
}
