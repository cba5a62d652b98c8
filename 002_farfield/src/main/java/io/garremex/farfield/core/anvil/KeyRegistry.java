package io.garremex.farfield.core.anvil;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns identity strings into dense 32-bit ids, first-seen-first-served
 * and append-only: an id, once handed out, names the same key for the
 * registry's lifetime.
 *
 * <p>Ids follow first-seen order within one instance, so they are not stable
 * across processes.
 *
 * <p>Lookups of known keys and ids are lock-free: key to id goes through a
 * {@link ConcurrentHashMap}, id to key through the volatile {@code keys} array.
 * Adding a key takes the instance lock.
 */
public final class KeyRegistry {
    private final ConcurrentHashMap<String, Integer> ids = new ConcurrentHashMap<>();
    private volatile String[] keys = new String[64];
    private int size;

    /**
     * The id for {@code key}, interned if new. Known keys resolve without a
     * lock. A new key takes the instance lock, is appended to {@code keys},
     * the array is published with a volatile store, and only then is the id
     * put into {@code ids}, so a reader that finds the id also sees the key.
     */
    public int id(String key) {
        Integer id = ids.get(key);
        if (id != null) {
            return id;
        }
        synchronized (this) {
            // another writer may have interned it while we waited for the lock
            id = ids.get(key);
            if (id != null) {
                return id;
            }
            int next = size;
            String[] k = keys;
            if (next == k.length) {
                k = Arrays.copyOf(k, next * 2);
            }
            k[next] = key;     // slot not yet handed out as an id
            keys = k;          // publish before the id becomes visible
            size = next + 1;
            ids.put(key, next);
            return next;
        }
    }

    /** The key for {@code id}, lock-free. Throws on an id this registry never produced. */
    public String key(int id) {
        String[] k = keys;
        if (id < 0 || id >= k.length || k[id] == null) {
            throw new IllegalArgumentException("unknown id " + id);
        }
        return k[id];
    }

    public synchronized int size() {
        return size;
    }
}
