package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmList: the list field of a model, held in memory, that can be queried.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> new ArrayList<>(this));
    }
}
