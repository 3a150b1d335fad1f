// Stand-in for the unserved Cloud Firestore library: an in-memory, per-process document store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // Full document path ("coll/doc", "coll/doc/sub/doc2") -> fields.
    final Map<String, Map<String, Object>> documents = Collections.synchronizedMap(new HashMap<>());

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    // Clears the store, as the real call clears the local cache.
    public Task<Void> clearPersistence() {
        // This wipes all data at any time, whereas Firestore fails once the instance has started.
        documents.clear();
        return Tasks.forResult(null);
    }

    // Integers are stored as Long, as Firestore stores them.
    static Object normalise(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    // Applies a write to a field of a mutable document map, resolving FieldValue.increment.
    static void write(Map<String, Object> doc, String field, Object value) {
        if (value instanceof FieldValue) {
            long amount = ((FieldValue) value).amount;
            Object current = doc.get(field);
            // A stored Double becomes amount here, whereas Firestore adds to it.
            doc.put(field, current instanceof Long ? (Long) current + amount : amount);
        } else {
            doc.put(field, normalise(value));
        }
    }
}
