package io.realm;

/**
 * Stand-in for Realm's Case: how string conditions of a query compare.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
