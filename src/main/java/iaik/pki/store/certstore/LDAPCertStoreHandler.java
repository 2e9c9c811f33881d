/*
 * Serves the "ldap" type by creating LDAPCertStore instances, which the base class caches per id.
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.ldap.LDAPCertStore;
import iaik.pki.store.certstore.ldap.LDAPCertStoreParameters;

/**
 * CertStoreHandler to create LDAPCertStores.
 * 
 */
public class LDAPCertStoreHandler extends AbstractCachedCertStoreHandler {

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#createNewCertStore
     * (iaik.pki.store.certstore.CertStoreParameters,
     * iaik.logging.TransactionId)
     */
  protected CertStore createNewCertStore(CertStoreParameters params, TransactionId transactionId)
      throws CertStoreException {
    // Only the parameters reach the store; the transaction id is not passed. An argument that is
    // not LDAPCertStoreParameters fails the cast with ClassCastException.
    return new LDAPCertStore((LDAPCertStoreParameters) params);

  }

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#getSupportedCertStoreType
     * ()
     */
  public String getSupportedCertStoreType() {
    return CertStoreTypes.LDAP;
  }

}
