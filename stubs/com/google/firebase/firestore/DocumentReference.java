// Stand-in for the unserved Cloud Firestore library: reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        this.firestore = firestore;
        this.path = path;
        this.id = id;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data;
        synchronized (firestore.documents) {
            Map<String, Object> stored = firestore.documents.get(path);
            data = stored == null ? null : new HashMap<>(stored);
        }
        return Tasks.forResult(new DocumentSnapshot(id, data));
    }

    /**
     * options is ignored: every top-level field of data is written over the stored one, so
     * mergeFields limits nothing and nested maps are replaced whole, unlike a Firestore merge.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (firestore.documents) {
            Map<String, Object> stored = firestore.documents.get(path);
            Map<String, Object> next = stored == null ? new HashMap<>() : new HashMap<>(stored);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                FirebaseFirestore.write(next, entry.getKey(), entry.getValue());
            }
            firestore.documents.put(path, next);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        synchronized (firestore.documents) {
            Map<String, Object> stored = firestore.documents.get(path);
            if (stored == null) {
                return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + path));
            }
            Map<String, Object> next = new HashMap<>(stored);
            FirebaseFirestore.write(next, field, value);
            firestore.documents.put(path, next);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.documents.remove(path);
        return Tasks.forResult(null);
    }
}
