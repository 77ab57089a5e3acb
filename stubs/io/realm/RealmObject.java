package io.realm;

/**
 * Stand-in for Realm's RealmObject: the base of the models, with the state the in-memory store
 * gives an object. An object is managed once stored and no longer valid once deleted; an
 * unmanaged object is valid.
 */
public abstract class RealmObject implements RealmModel {

    Realm realm;
    boolean deleted;

    public boolean isValid() {
        return !deleted;
    }

    public boolean isManaged() {
        return realm != null;
    }

    public void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        realm.delete(this);
    }

    public Realm getRealm() {
        return realm;
    }
}
