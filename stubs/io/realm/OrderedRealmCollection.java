package io.realm;

import java.util.List;

/**
 * Stand-in for Realm's OrderedRealmCollection: the list type of query results and RealmLists.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
