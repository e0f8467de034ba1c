/*
 * Subclass of the platform LruCache that adds nothing beyond its size-limited constructor.
 */
package co.ixtara.reader.util;

/**
 * The project's name for the platform's LRU cache, which BookManager.BookLruCache extends.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
