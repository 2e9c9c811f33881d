/*
 * Creates DB2CertStore instances for the "db2" type and inherits the one-store-per-id caching of
 * AbstractCachedCertStoreHandler.
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.pki.store.db2.DB2CertStore;

/**
 * CertStoreHandler to create DB2CertStores.
 * 
 */
public class DB2CertStoreHandler extends AbstractCachedCertStoreHandler {

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#createNewCertStore
     * (iaik.pki.store.certstore.CertStoreParameters,
     * iaik.logging.TransactionId)
     */
  protected CertStore createNewCertStore(CertStoreParameters params, TransactionId transactionId)
      throws CertStoreException {
    // The cast expects DBCertStoreParameters, the same parameter class the "db" handler uses. Any
    // other class throws ClassCastException before a store is built.
    DBCertStoreParameters dbParams = (DBCertStoreParameters) params;
    return new DB2CertStore(dbParams, transactionId);
  }

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#getSupportedCertStoreType
     * ()
     */
  public String getSupportedCertStoreType() {
    return CertStoreTypes.DB2;
  }

}
