package io.realm;

/**
 * Stand-in for Realm's RealmObjectSchema: only the shape a RealmMigration is written against. The
 * in-memory store never migrates, so none is ever made.
 */
public abstract class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes);

    public abstract RealmObjectSchema removeField(String fieldName);

    public abstract RealmObjectSchema transform(Function function);
}
