package io.realm.internal;

/**
 * Stand-in for Realm's RealmObjectProxy, the interface of the proxy subclasses Realm generates for
 * models. The in-memory store keeps the model classes themselves, so no object implements it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
