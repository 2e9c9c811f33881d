/*
 * Plain holder of a trust store profile as the profile loaders and SimplePKI create it.
 */
package iaik.pki.store.truststore;

/**
 * Default {@link TrustStoreProfile} implementation.
 */
public class DefaultTrustStoreProfile implements TrustStoreProfile {

  /** The id of the trust store. */
  protected String id_;

  /** The type of the trust store. */
  protected String type_;

  /** The location of the trust store's data, may be null. */
  protected String uri_;

  /**
   * Constructor.
   *
   * @param id the id of the trust store; must not be null
   * @param type the type: "memory", "directory" or "db2"; must not be null
   * @param uri the location of the data, may be null
   */
  public DefaultTrustStoreProfile(String id, String type, String uri) {
    if (id == null) {
      throw new NullPointerException("Trust store id must not be null.");
    }
    if (type == null) {
      throw new NullPointerException("Trust store type must not be null.");
    }
    id_ = id;
    type_ = type;
    uri_ = uri;
  }

  /**
   * @see TrustStoreProfile#getId()
   */
  public String getId() {
    return id_;
  }

  /**
   * @see TrustStoreProfile#getType()
   */
  public String getType() {
    return type_;
  }

  /**
   * @see TrustStoreProfile#getURI()
   */
  public String getURI() {
    return uri_;
  }

  /**
   * Returns id, type and URI.
   *
   * @return a readable form of this profile
   */
  public String toString() {
    return "TrustStoreProfile[id=" + id_ + ", type=" + type_ + ", uri=" + uri_ + "]";
  }
}
