/*
 * Stand-in for the Cloud Firestore database, which is not served here: a small working store in
 * memory, one map of fields a document, for the life of the process. Tasks are the served gms Tasks.
 */
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore db;
    private final String name;

    CollectionReference(FirebaseFirestore db, String name) {
        this.db = db;
        this.name = name;
    }

    /** An empty id names no document: the path would be the collection's. */
    public DocumentReference document(String id) {
        if (id.isEmpty()) {
            throw new IllegalArgumentException("Invalid document reference: " + name + " is a collection");
        }
        return new DocumentReference(db, name + "/" + id);
    }
}
