// Stand-in for Cloud Firestore's FirebaseFirestore: an in-memory document tree for this process.
// Documents are written with DocumentReference.set (by the app, tests or the start command) and
// read back by path or by query. Nothing is sent anywhere.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /**
     * Document path ("campaigns/c1/users/u1") to the document's fields.
     */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Every collection with this id, wherever it stands in the tree.
     */
    public Query collectionGroup(String collectionId) {
        return new Query(this, null, collectionId, new ArrayList<Query.Filter>());
    }

    synchronized void write(String path, Map<String, Object> data) {
        // Numbers are kept as given, so an Integer reads back as an Integer, whereas Firestore
        // returns whole numbers as Long.
        documents.put(path, new HashMap<>(data));
    }

    synchronized DocumentSnapshot read(DocumentReference reference) {
        Map<String, Object> data = documents.get(reference.getPath());
        return new DocumentSnapshot(reference, data == null ? null : new HashMap<>(data));
    }

    synchronized QuerySnapshot run(Query query) {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            if (query.matches(document.getKey(), document.getValue())) {
                found.add(new DocumentSnapshot(new DocumentReference(this, document.getKey()),
                        new HashMap<>(document.getValue())));
            }
        }
        return new QuerySnapshot(found);
    }
}
