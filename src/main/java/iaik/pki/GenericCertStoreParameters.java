/*
 * Holds the identifier, read-only flag and type for one certificate store, values that PKIFactory
 * passes to CertStoreFactory when it builds the stores. The identifier is fixed and required. The
 * type may be null and can be replaced afterwards through setType.
 */
package iaik.pki;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * Generic {@link CertStoreParameters} implementation.
 *
 */
public class GenericCertStoreParameters implements CertStoreParameters {

  // ---------------------------------------------------------------------------
  //
  // Attributes
  //
  // ---------------------------------------------------------------------------
  
  /**
   * ID.
   */
  protected String id_;
  
  /**
   * Read-only-flag.
   */
  protected boolean isReadOnly_;
  
  /**
   * Type.
   */
  protected String type_;
  
  // ---------------------------------------------------------------------------
  //
  // Methods
  //
  // ---------------------------------------------------------------------------
  
  /**
   * Constructor.
   * @param id The id of the certstore.
   * @param isReadOnly If the certstore is read-only.
   * @param type The type of the certstore.
   */
  public GenericCertStoreParameters (final String id, final boolean isReadOnly,
      final String type) {
    // Only the id is checked. The type may be null here and is set later through setType, while
    // the id and read-only flag cannot change after construction.
    if (id == null) {
      throw new NullPointerException ("id mustn't be null");
    }

    id_ = id;
    isReadOnly_ = isReadOnly;
    type_ = type;
  }

  // ---------------------------------------------------------------------------
  public void setType (final String type) {
    // The type is not checked, so null can replace an earlier value.
    type_ = type;
  }

  // ---------------------------------------------------------------------------
  public String getId () {
    return id_;
  }

  // ---------------------------------------------------------------------------
  public boolean isReadOnly () {
    return isReadOnly_;
  }

  // ---------------------------------------------------------------------------
  public String getType () {
    return type_;
  }
}
