/*
 * Serves the "memory" type without the base-class cache. Every getCertStore call creates a new
 * MemoryCertStore, so two calls with the same id yield separate stores.
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.memory.MemoryCertStore;

/**
 * CertStoreHandler to create MemoryCertStores.
 */
public class MemoryCertStoreHandler implements CertStoreHandler {

    /* @see
     * iaik.pki.store.certstore.CertStoreHandler#getSupportedCertStoreType
     * ()
     */
  public String getSupportedCertStoreType() {
    return CertStoreTypes.MEMORY;
  }

    /* @see
     * iaik.pki.store.certstore.CertStoreHandler#getCertStore(iaik.pki.store.certstore.CertStoreParameters,
     * iaik.logging.TransactionId)
     */
  public CertStore getCertStore(CertStoreParameters params, TransactionId transactionId)
      throws CertStoreException {

    // No type check or null check is made here; params go unchanged to the MemoryCertStore
    // constructor.
    return new MemoryCertStore(params, transactionId);
  }

}
