// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.AnnotationManager (draws a style layer): holds the annotations by id.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

public abstract class AnnotationManager<T extends Annotation> {
    final LongSparseArray<T> annotations = new LongSparseArray<>();
    private long nextId;

    long nextId() { return nextId++; }

    T add(T annotation) {
        annotations.put(annotation.getId(), annotation);
        return annotation;
    }

    /** The annotation's state lives in the object itself and nothing is drawn, so there is nothing to push. */
    public void update(T annotation) { }

    public void delete(T annotation) { annotations.remove(annotation.getId()); }

    public void deleteAll() { annotations.clear(); }

    public LongSparseArray<T> getAnnotations() { return annotations; }
}
