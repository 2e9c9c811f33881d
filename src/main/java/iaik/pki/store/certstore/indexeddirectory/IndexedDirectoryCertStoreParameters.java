/*
 * Parameters of an indexed directory cert store: an id, a root directory, whether the root may be
 * created and whether the store is read-only. The type is fixed to "indexeddirectory".
 */
package iaik.pki.store.certstore.indexeddirectory;

import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.directory.DirectoryCertStoreParameters;

/**
 * Parameters of an {@link IndexedDirectoryCertStore}.
 */
public class IndexedDirectoryCertStoreParameters extends GenericCertStoreParameters implements
    DirectoryCertStoreParameters {

  /** The root directory of the store. */
  protected String rootDirectory_;

  /** Whether the root directory is created if it does not exist. */
  protected boolean createNew_;

  /**
   * Constructor. The type is "indexeddirectory".
   *
   * @param id the id of the store
   * @param rootDirectory the root directory; must not be null
   * @param createNew whether the root directory is created if it does not exist
   * @param readOnly whether the store is read-only
   */
  public IndexedDirectoryCertStoreParameters(String id, String rootDirectory, boolean createNew,
      boolean readOnly) {
    super(id, readOnly, CertStoreTypes.INDEXED_DIRECTORY);
    if (rootDirectory == null) {
      throw new NullPointerException("Argument \"rootDirectory\" must not be null.");
    }
    rootDirectory_ = rootDirectory;
    createNew_ = createNew;
  }

  /**
   * @see DirectoryCertStoreParameters#getRootDirectory()
   */
  public String getRootDirectory() {
    return rootDirectory_;
  }

  /**
   * @see DirectoryCertStoreParameters#createNew()
   */
  public boolean createNew() {
    return createNew_;
  }
}
