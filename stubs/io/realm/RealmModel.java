package io.realm;

/**
 * Stand-in for Realm's RealmModel: the marker of classes the store keeps.
 */
public interface RealmModel {
}
