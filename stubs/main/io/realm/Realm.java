// Stand-in for Realm's io.realm.Realm: the real one needs native libraries and Realm's build
// plugin. This is a small in-memory store, one per configuration path, with the members the SDK
// calls: getInstance, where(..).equalTo(..).findFirst() (the stored, live object), copyFromRealm
// (a detached copy), close, and the writes it makes (executeTransaction with copyToRealmOrUpdate,
// keyed by the @PrimaryKey field). Writes are serialised per store, as Realm does.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements AutoCloseable {
    private static final Map<String, Store> STORES = new HashMap<>();

    private static final class Store {
        final Map<Class<?>, List<RealmModel>> objects = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            return new Realm(STORES.computeIfAbsent(configuration.getPath(), path -> new Store()));
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        // The candidate list is copied here, so an object written after where() and before
        // findFirst() is not found; Realm runs the query when findFirst is called.
        synchronized (store) {
            List<E> list = new ArrayList<>();
            for (RealmModel object : store.objects.getOrDefault(clazz, List.of())) {
                list.add(clazz.cast(object));
            }
            return new RealmQuery<>(list);
        }
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        // Any object is copied here, whether this store holds it or not; Realm throws
        // IllegalArgumentException for an object it does not manage.
        return copy(Objects.requireNonNull(object, "null object"));
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        store.writeLock.lock();
        // If the transaction throws, the writes already made stay and the exception passes on;
        // Realm cancels the transaction, undoing them, before rethrowing.
        try {
            transaction.execute(this);
        } finally {
            store.writeLock.unlock();
        }
    }

    /**
     * Stores a copy of object, replacing the stored object with the same primary key, and returns
     * the stored (live) object.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (!store.writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        E copy = copy(object);
        Field key = primaryKey(object.getClass());
        synchronized (store) {
            List<RealmModel> list = store.objects.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            // The old stored object is dropped and a new one added, so objects returned earlier
            // keep their old values; Realm updates the stored object in place, and every managed
            // reference sees the change.
            list.removeIf(stored -> Objects.equals(get(key, stored), get(key, copy)));
            list.add(copy);
        }
        return copy;
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed.");
    }

    static Object read(Object object, String field) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return get(c.getDeclaredField(field), object);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + field);
    }

    private static Object get(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey");
    }

    /** A field-by-field copy; models hold only immutable values (strings, numbers, booleans). */
    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            var constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.set(copy, get(field, object));
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass().getSimpleName(), e);
        }
    }
}
