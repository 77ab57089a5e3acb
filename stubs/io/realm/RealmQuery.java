package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for Realm's RealmQuery: conditions on field values, all of which must hold, over the
 * objects of one class in the store or of one RealmList, read when the query runs.
 */
public class RealmQuery<E> {

    private final Supplier<List<E>> source;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private String sortField;

    RealmQuery(Supplier<List<E>> source) {
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        conditions.add(object -> Objects.equals(Realm.fieldValue(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        conditions.add(object -> {
            Object field = Realm.fieldValue(object, fieldName);
            if (casing == Case.INSENSITIVE && field != null && value != null) {
                // This folds case for every character, while Realm's case-insensitive match covers
                // only Latin-1 characters.
                return ((String) field).equalsIgnoreCase(value);
            }
            return Objects.equals(field, value);
        });
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        conditions.add(object -> !Objects.equals(Realm.fieldValue(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        sortField = fieldName;
        return this;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : source.get()) {
            if (conditions.stream().allMatch(condition -> condition.test(object))) {
                found.add(object);
            }
        }
        RealmResults<E> results = new RealmResults<>(found);
        return sortField == null ? results : results.sort(sortField);
    }

    public long count() {
        return findAll().size();
    }
}
