/*
 * Stand-in for the Cloud Firestore database, which is not served here: a small working store in
 * memory, one map of fields a document, for the life of the process. Tasks are the served gms Tasks.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    /** A new object whose public fields take the document's values; null when it does not exist. */
    public <T> T toObject(Class<T> valueType) {
        if (fields == null) {
            return null;
        }
        try {
            T object = valueType.getConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                Object value = fields.get(field.getName());
                // A mismatched value is skipped and a long is truncated here; Firestore throws for
                // both.
                if (value instanceof Number && field.getType() == int.class) {
                    field.setInt(object, ((Number) value).intValue());
                } else if (value != null && field.getType().isInstance(value)) {
                    field.set(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of " + valueType, e);
        }
    }
}
