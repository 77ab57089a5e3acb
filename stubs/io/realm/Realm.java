package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm's Realm: an in-memory store, one per process, that keeps the model objects of
 * each class keyed by their primary key "id", in insertion order. Fields are read and written
 * through the models' realmGet$/realmSet$ accessors. A write transaction holds a lock: beginning a
 * second one on the same thread is an error, one on another thread waits. Writes go straight to
 * the stored objects, so a transaction has nothing to roll back.
 */
public class Realm {

    static File filesDir;
    private static Realm instance;

    private final RealmConfiguration configuration;
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        // A later call with another configuration still returns this first instance, whereas Realm
        // keeps a separate instance for each configuration and thread.
        if (instance == null) {
            instance = new Realm(configuration);
        }
        return instance;
    }

    public long getVersion() {
        return configuration.schemaVersion;
    }

    public String getPath() {
        return new File(configuration.directory, configuration.getRealmFileName()).getAbsolutePath();
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmModel> RealmQuery<E> where(final Class<E> clazz) {
        return new RealmQuery<>(() -> objects(clazz));
    }

    public void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
    }

    public void commitTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a write transaction");
        }
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // This also runs when the transaction throws, so changes made before the throw stay,
            // whereas Realm cancels the transaction and discards them.
            commitTransaction();
        }
    }

    /**
     * Stores a copy of an object with a new id; an object whose id is already stored is copied
     * into the stored instance, so references to it stay valid. Returns the stored object.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        RealmObject stored;
        synchronized (tables) {
            // No write transaction is needed here or in createObject, whereas Realm throws
            // IllegalStateException when objects are created or changed outside one.
            stored = table(object.getClass()).get(fieldValue(object, "id"));
        }
        if (stored == null) {
            stored = (RealmObject) newInstance(object.getClass());
            // Field values, RealmList fields included, are copied by reference, so the argument
            // and the stored object share lists, whereas Realm copies deeply and leaves the
            // argument unmanaged.
            copyFields(object, stored);
            store(stored);
        } else {
            copyFields(object, stored);
            fillLists(stored);
        }
        return (E) stored;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        synchronized (tables) {
            if (table(clazz).containsKey(primaryKeyValue)) {
                // For a duplicate primary key, Realm throws RealmPrimaryKeyConstraintException
                // rather than IllegalArgumentException.
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
        }
        E object = newInstance(clazz);
        invoke(accessor(clazz, "realmSet$id"), object, primaryKeyValue);
        store((RealmObject) object);
        return object;
    }

    public void deleteAll() {
        synchronized (tables) {
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject object : table.values()) {
                    object.deleted = true;
                }
                table.clear();
            }
        }
    }

    /**
     * The store lives as long as the process, so there is nothing to release.
     */
    public void close() {
    }

    void delete(RealmObject object) {
        synchronized (tables) {
            LinkedHashMap<Object, RealmObject> table = table(object.getClass());
            Object id = fieldValue(object, "id");
            if (table.get(id) == object) {
                table.remove(id);
            }
        }
        object.deleted = true;
    }

    @SuppressWarnings("unchecked")
    private <E> List<E> objects(Class<E> clazz) {
        synchronized (tables) {
            return new ArrayList<>((Collection<E>) table(clazz).values());
        }
    }

    private LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private void store(RealmObject object) {
        fillLists(object);
        object.realm = this;
        synchronized (tables) {
            table(object.getClass()).put(fieldValue(object, "id"), object);
        }
    }

    /**
     * A stored object's RealmList fields are never null.
     */
    private static void fillLists(Object object) {
        for (Method getter : object.getClass().getMethods()) {
            if (getter.getName().startsWith("realmGet$") && getter.getReturnType() == RealmList.class
                    && invoke(getter, object) == null) {
                invoke(accessor(object.getClass(), "realmSet$" + getter.getName().substring(9)), object, new RealmList<>());
            }
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Method getter : from.getClass().getMethods()) {
            if (getter.getName().startsWith("realmGet$")) {
                invoke(accessor(to.getClass(), "realmSet$" + getter.getName().substring(9)), to, invoke(getter, from));
            }
        }
    }

    static Object fieldValue(Object object, String fieldName) {
        return invoke(accessor(object.getClass(), "realmGet$" + fieldName), object);
    }

    private static Method accessor(Class<?> clazz, String name) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No field " + name.substring(9) + " in " + clazz.getSimpleName());
    }

    private static Object invoke(Method method, Object object, Object... args) {
        try {
            return method.invoke(object, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
