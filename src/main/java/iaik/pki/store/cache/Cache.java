/*
 * A bounded key-value cache shared between threads. DirectoryNameFormatter caches directory names
 * by subject Name, RevocationSourceStoreCache caches CRL sources by URI and OCSP sources by
 * certificate. Implementations must be thread-safe, because callers read and write them outside
 * their own locks, and may evict any entry at any time.
 */
package iaik.pki.store.cache;

/**
 * A thread-safe bounded cache.
 */
public interface Cache {

  /**
   * Returns the value cached under a key.
   *
   * @param key the key, compared with equals/hashCode
   * @return the cached value, or null if there is none (never cached or evicted)
   */
  public Object getFromCache(Object key);

  /**
   * Caches a value under a key, replacing an earlier value; may evict other entries.
   *
   * @param key the key; must not be null
   * @param value the value; must not be null
   */
  public void addToCache(Object key, Object value);
}
