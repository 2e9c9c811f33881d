/*
 * Creates caches. The caches are held in memory and evict the least recently used entry once
 * they are full. A persistent second level is not supported.
 */
package iaik.pki.store.cache;

import iaik.pki.utils.UtilsException;

/**
 * Factory of {@link Cache} instances.
 */
public class CacheFactory {

  /**
   * Not to be instantiated.
   */
  protected CacheFactory() {
  }

  /**
   * Returns a new cache.
   *
   * @param persistent whether entries beyond the in-memory part are kept on disk; not supported,
   *          must be false
   * @param size the maximum number of entries, greater than 0
   * @param inMemorySize the number of entries held in memory; 0 means all <code>size</code>
   *          entries. As only memory caches exist, the cache holds at most
   *          <code>size</code> entries either way.
   * @return a new empty cache
   * @throws UtilsException if the arguments cannot be served
   */
  public static Cache getInstance(boolean persistent, int size, int inMemorySize)
      throws UtilsException {
    if (persistent) {
      throw new UtilsException("Persistent caches are not supported.", null,
          CacheFactory.class.getName() + ":1");
    }
    if (size <= 0 || inMemorySize < 0) {
      throw new UtilsException("Illegal cache size " + size + "/" + inMemorySize, null,
          CacheFactory.class.getName() + ":2");
    }
    return new LRUCache(size);
  }
}
