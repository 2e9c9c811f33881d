/*
 * The cert info store that CertInfoStoreFactory creates: a cache over the configured cert stores,
 * searched in their order. X509CertificateToCertStoreMapper records for a cached certificate the
 * store it came from; removals announced by the stores (CertificateRemovedEvent) evict entries.
 */
package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

/**
 * Default {@link CertInfoStore} implementation.
 */
class CertInfoStoreImpl implements CertInfoStore {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The configured cert stores, in search order. */
  protected CertStore[] certStores_;

  /**
   * Constructor.
   *
   * @param certStores the configured cert stores, in search order; must not be null
   */
  CertInfoStoreImpl(CertStore[] certStores) {
    if (certStores == null) {
      throw new NullPointerException("Cert stores must not be null.");
    }
    certStores_ = (CertStore[]) certStores.clone();
    // TODO(issue 3, stores): register as Observer at each store and evict certificates named by
    // a CertificateRemovedEvent from the cache.
  }

  // ---------------------------------------------------------------------------

  /**
   * @see CertInfoStore#getCertInfoBySubjectDN(Name, boolean, TransactionId)
   */
  public CertInfo[] getCertInfoBySubjectDN(Name subjectDN, boolean all, TransactionId tid) {
    // TODO(issue 3, stores): query every store in order with a selector from
    // CertSelectorFactory for cs.getParameters().getType(), log and skip store errors, cache the
    // results (X509CertificateToCertStoreMapper), wrap each found certificate as a new
    // CertIssuerImpl; never return null.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see CertInfoStore#getWriteableCertStore(TransactionId)
   */
  public CertStore getWriteableCertStore(TransactionId tid) throws CertInfoStoreException {
    for (int i = 0; i < certStores_.length; i++) {
      if (!certStores_[i].isReadOnly()) {
        return certStores_[i];
      }
    }
    throw new CertInfoStoreException("No writeable cert store configured.", null,
        getClass().getName() + ":1");
  }

  /**
   * @see CertInfoStore#createCertIssuer(X509Certificate, TransactionId)
   */
  public CertIssuer createCertIssuer(X509Certificate cert, TransactionId tid) {
    return new CertIssuerImpl(cert, this);
  }
}
