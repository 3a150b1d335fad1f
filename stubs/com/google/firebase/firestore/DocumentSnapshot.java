// Stand-in for the unserved Cloud Firestore library: a copy of one document's fields at read time.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    private Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        // A stored Double throws ClassCastException here, whereas Firestore converts any number to
        // long.
        return (Long) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }
}
