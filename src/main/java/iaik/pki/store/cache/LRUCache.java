/*
 * A memory cache of fixed capacity that evicts the least recently used entry when it is full.
 * It rests on an access-ordered LinkedHashMap; every method locks the cache, so it may be shared
 * between threads.
 */
package iaik.pki.store.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe least-recently-used {@link Cache}.
 */
class LRUCache implements Cache {

  /** The maximum number of entries. */
  protected final int capacity_;

  /** The entries, least recently used first. */
  protected final LinkedHashMap map_;

  /**
   * Constructor.
   *
   * @param capacity the maximum number of entries, greater than 0
   */
  LRUCache(final int capacity) {
    capacity_ = capacity;
    map_ = new LinkedHashMap(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity_;
      }
    };
  }

  /**
   * @see Cache#getFromCache(Object)
   */
  public synchronized Object getFromCache(Object key) {
    return (key == null) ? null : map_.get(key);
  }

  /**
   * @see Cache#addToCache(Object, Object)
   */
  public synchronized void addToCache(Object key, Object value) {
    if (key == null || value == null) {
      throw new NullPointerException("Cache key and value must not be null.");
    }
    map_.put(key, value);
  }
}
