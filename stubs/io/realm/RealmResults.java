package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: the objects a query matched, as a snapshot taken when it ran,
 * so it can be iterated while its objects are deleted.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * The largest value of a number field, or null when there are no objects.
     */
    @SuppressWarnings("unchecked")
    public Number max(String fieldName) {
        Number max = null;
        for (E object : objects) {
            Number value = (Number) Realm.fieldValue(object, fieldName);
            if (value != null && (max == null || ((Comparable<Number>) value).compareTo(max) > 0)) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Ascending, nulls first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName) {
        List<E> sorted = new ArrayList<>(objects);
        Comparator<Comparable> order = Comparator.nullsFirst(Comparator.naturalOrder());
        sorted.sort((a, b) -> order.compare((Comparable) Realm.fieldValue(a, fieldName),
                (Comparable) Realm.fieldValue(b, fieldName)));
        return new RealmResults<>(sorted);
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E object : objects) {
            if (((RealmObject) object).isValid()) {
                ((RealmObject) object).deleteFromRealm();
                deleted = true;
            }
        }
        return deleted;
    }
}
