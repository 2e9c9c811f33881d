/*
 * Serves the "directory" type by creating DebugDirectoryCertStore instances, which
 * AbstractCachedCertStoreHandler caches per id.
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.directory.DebugDirectoryCertStore;
import iaik.pki.store.certstore.directory.DirectoryCertStoreParameters;

/**
 * CertStoreHandler for {@link DebugDirectoryCertStore}.
 *
 */
public class DirectoryCertStoreHandler extends AbstractCachedCertStoreHandler {

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#createNewCertStore
     * (iaik.pki.store.certstore.CertStoreParameters,
     * iaik.logging.TransactionId)
     */
  protected CertStore createNewCertStore(CertStoreParameters params, TransactionId transactionId)
      throws CertStoreException {
      
    
    // Params must be DirectoryCertStoreParameters. Any other class fails the cast with
    // ClassCastException, which is not wrapped as a CertStoreException.
    return new DebugDirectoryCertStore((DirectoryCertStoreParameters) params, transactionId);

  }

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#getSupportedCertStoreType
     * ()
     */
  public String getSupportedCertStoreType() {
    // CertStoreFactory registers this handler under the value returned here.
    return CertStoreTypes.DIRECTORY;
  }

}
