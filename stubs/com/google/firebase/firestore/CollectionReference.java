// Stand-in for the unserved Cloud Firestore library: a collection (query over its direct documents) in the in-memory store.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String id) {
        // A null id is accepted here, unlike Firestore, which throws.
        return new DocumentReference(firestore, path + "/" + id, id);
    }
}
