package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * This interface extends the generic CertStoreParameters by a root directory
 * attribute.
 * 
 */
public interface DirectoryCertStoreParameters extends
    CertStoreParameters {

  /**
   * Returns the root directory in which this cert store is based.
   * 
   * @return the root directory in which this cert store is based.
   */
  String getRootDirectory();

  /**
   * Should a certstore operate on a previously existing root directory or
   * create a new one?
   * 
   * @return Should a certstore operate on a previously existing root
   *         directory?
   */
  boolean createNew();

}
