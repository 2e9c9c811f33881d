/*
 * Serves the "indexeddirectory" type by creating IndexedDirectoryCertStore instances, which the
 * base class caches per id.
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.indexeddirectory.IndexedDirectoryCertStore;
import iaik.pki.store.certstore.indexeddirectory.IndexedDirectoryCertStoreParameters;

/**
 * instantiates a new IndexedDirectoryCertStore.
 * 
 */
public class IndexedDirectoryCertStoreHandler extends AbstractCachedCertStoreHandler {

  /*
   * @see
   * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#createNewCertStore
   * (iaik.pki.store.certstore.CertStoreParameters,
   * iaik.logging.TransactionId)
   */
  protected CertStore createNewCertStore(CertStoreParameters params, TransactionId transactionId)
      throws CertStoreException {
    // When this method is reached through getCertStore, the base class has already rejected null.
    // This check covers direct calls.
    if (null == params) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }
    // The other handlers cast directly, but here an unsuitable parameter class is reported as a
    // CertStoreException instead of a ClassCastException, so callers only see the declared
    // exception.
    if (!(params instanceof IndexedDirectoryCertStoreParameters)) {
      throw new CertStoreException("Parameters not suitable for this type of certstore", null, getClass().getName() + ":1");
    }
    return new IndexedDirectoryCertStore((IndexedDirectoryCertStoreParameters) params, transactionId);

  }

  /*
   * @see
   * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#getSupportedCertStoreType
   * ()
   */
  public String getSupportedCertStoreType() {
    return CertStoreTypes.INDEXED_DIRECTORY;
  }

}
