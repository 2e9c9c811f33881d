package iaik.pki.store.certstore.directory;

import iaik.pki.GenericCertStoreParameters;

/**
 * Default implementation of DirectoryCertStoreParameters.
 * 
 */
public class DefaultDirectoryCertStoreParameters extends
    GenericCertStoreParameters implements DirectoryCertStoreParameters {

  /**
   * The root directory of the cert store.
   */
  protected String rootDirectory_ = null;

  /**
   * True if the store shall be created if it does not exist, false otherwise.
   */
  protected boolean createNew_ = true;

  /**
   * Creates a new DefaultDirectoryCertStoreParameters instance. Guaranteed to
   * have type set to &quot;directory&quot;.
   * 
   * @param uniqueIdI
   *          The unique identifier of the cert store to be used.
   * @param rootDirectoryI
   *          The root directory of the cert store.
   * @param createNewI
   *          Shall a new store be created?
   * @param readOnlyI
   *          Shall cert store be read only?
   */
  public DefaultDirectoryCertStoreParameters(String uniqueIdI,
      String rootDirectoryI, boolean createNewI, boolean readOnlyI) {
    // The type is fixed to "directory", which DirectoryCertStore requires of its parameters.
    super(uniqueIdI, readOnlyI, "directory");

    // Rejecting a null root here makes construction fail early rather than when the store is
    // created.
    if (rootDirectoryI == null) {
      throw new NullPointerException(
          "Argument \"rootDirectory\" must not be null.");
    }
    this.rootDirectory_ = rootDirectoryI;
    this.createNew_ = createNewI;
  }

  /**
   * Returns the root directory of the cert store.
   * 
   * @return the root directory of the cert store.
   */
  public String getRootDirectory() {
    return this.rootDirectory_;
  }

  /**
   * Returns true value if a new cert store shall be created, false otherwise
   * 
   * @return true value if a new Certstore shall be created, false otherwise
   */
  public boolean createNew() {
    return this.createNew_;
  }
}
