// Stand-in for Cloud Firestore's Query: the documents of one collection, or of every collection
// with one id (a collection group), that pass all equality filters. Numbers compare by value, so a
// Long finds a stored Integer or Long of the same value.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String collectionGroupId;
    private final List<Filter> filters;

    Query(FirebaseFirestore firestore, String collectionPath, String collectionGroupId, List<Filter> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.collectionGroupId = collectionGroupId;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, value));
        return new Query(firestore, collectionPath, collectionGroupId, more);
    }

    public Task<QuerySnapshot> get() {
        // The task is already complete on return, unlike a Firestore query task.
        return Tasks.forResult(firestore.run(this));
    }

    boolean matches(String documentPath, Map<String, Object> data) {
        String parentPath = documentPath.substring(0, documentPath.lastIndexOf('/'));
        if (collectionGroupId != null) {
            if (!parentPath.substring(parentPath.lastIndexOf('/') + 1).equals(collectionGroupId)) return false;
        } else if (!parentPath.equals(collectionPath)) {
            return false;
        }
        for (Filter filter : filters) {
            // A dotted field name matches one flat key here, not a path into nested maps as in
            // Firestore.
            if (!data.containsKey(filter.field) || !sameValue(data.get(filter.field), filter.value)) return false;
        }
        return true;
    }

    private static boolean sameValue(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            Number a = (Number) stored;
            Number b = (Number) wanted;
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return a.doubleValue() == b.doubleValue();
            }
            return a.longValue() == b.longValue();
        }
        return stored == null ? wanted == null : stored.equals(wanted);
    }

    static class Filter {
        final String field;
        final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }
    }
}
