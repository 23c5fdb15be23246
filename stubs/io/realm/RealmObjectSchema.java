// Stand-in for Realm's io.realm.RealmObjectSchema: edits one stored class's field set (names only; data lives in the Java objects).
package io.realm;

import java.util.Set;

public class RealmObjectSchema {
    private final String className;
    private final Set<String> fields;

    RealmObjectSchema(String className, Set<String> fields) {
        this.className = className;
        this.fields = fields;
    }

    /**
     * fieldType is ignored, so any class is accepted, while Realm's addField throws
     * IllegalArgumentException for an unsupported field type.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        synchronized (Store.class) {
            if (!fields.add(fieldName)) throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        return this;
    }

    public boolean hasField(String fieldName) {
        synchronized (Store.class) {
            return fields.contains(fieldName);
        }
    }

    public RealmObjectSchema removeField(String fieldName) {
        synchronized (Store.class) {
            if (!fields.remove(fieldName)) throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return this;
    }
}
