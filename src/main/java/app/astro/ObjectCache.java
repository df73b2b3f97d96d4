/*
 * Process-wide LRU cache in which each key is a CachedValue that computes its own value and
 * reports its size, so a miss on get calls computeValue, and eviction is driven by the sizes it
 * reports against maxSize.
 */
package app.astro;

import androidx.collection.LruCache;

public class ObjectCache extends LruCache<Object, Object> {
    /**
     * Capacity in the units sizeOfValue returns; it is read only when the single instance is first
     * created, so setMaxSize must run before the first getInstance to take effect.
     */
    public static int maxSize = 4096 * 1024;
    public static ObjectCache instance;

    public static synchronized ObjectCache getInstance() {
        if (instance == null) {
            instance = new ObjectCache();
        }

        return instance;
    }

    public static void setMaxSize(long maxSize) {
        ObjectCache.maxSize = (int)maxSize;
    }

    public ObjectCache() {
        super(maxSize);
    }

    /**
     * Every key must be a CachedValue; any other key type throws ClassCastException here, in
     * sizeOf and in entryRemoved.
     */
    @Override
    public Object create(Object key) {
        CachedValue value = (CachedValue) key;
        return value.computeValue();
    }

    @Override
    public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        CachedValue value = (CachedValue) key;
        if (value == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public int sizeOf(Object key, Object value) {
        CachedValue keyValue = (CachedValue) key;
        return keyValue.sizeOfValue(value);
    }

    public static abstract class CachedValue implements ObserverRegistry.Source {
        public abstract Object computeValue();
        public abstract int sizeOfValue(Object value);

        public Object getValue() {
            Object result;
            // Locks on the runtime class, so getValue calls for values of the same subclass,
            // including computeValue on a miss, run one at a time.
            synchronized (getClass()) {
                result = getInstance().get(this);
            }
            return result;
        }
    }
}
