package io.realm;

/**
 * Stand-in for Realm's FieldAttribute, as a migration names it for a new field.
 */
public enum FieldAttribute {
    REQUIRED
}
