/*
 * Names a trust store: its id, its type ("memory", "directory" or "db2") and the location of its
 * data. For a directory trust store the URI is a directory (a file: URL or a path), for a db2
 * trust store a JDBC URL and the id must then parse as an int; a memory trust store has none.
 */
package iaik.pki.store.truststore;

/**
 * Identifies and locates a {@link TrustStore}.
 */
public interface TrustStoreProfile {

  /**
   * Returns the id of the trust store; TrustStoreFactory keeps one store per id.
   *
   * @return the id
   */
  public String getId();

  /**
   * Returns the type of the trust store: "memory", "directory" or "db2".
   *
   * @return the type
   */
  public String getType();

  /**
   * Returns the location of the trust store's data.
   *
   * @return the URI, or null (memory trust stores)
   */
  public String getURI();
}
