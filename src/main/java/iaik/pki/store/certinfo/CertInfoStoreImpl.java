/*
 * The cert info store that CertInfoStoreFactory creates: a view over the configured cert stores,
 * searched in their order on every lookup. X509CertificateToCertStoreMapper records for a found
 * certificate the store it came from; a certificate found in several stores is handed out once.
 */
package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertSelectorFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Vector;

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
    certStores_ = certStores.clone();
  }

  // ---------------------------------------------------------------------------

  /**
   * @see CertInfoStore#getCertInfoBySubjectDN(Name, boolean, TransactionId)
   */
  public CertInfo[] getCertInfoBySubjectDN(Name subjectDN, boolean all, TransactionId tid) {
    Vector found = new Vector();
    HashSet seen = new HashSet();
    for (int i = 0; i < certStores_.length; i++) {
      CertStore cs = certStores_[i];
      try {
        CertSelector selector =
            CertSelectorFactory.createCertSelector(subjectDN, cs.getParameters().getType());
        X509Certificate[] certs = cs.getCertificates(selector, tid);
        if (certs == null) {
          continue;
        }
        for (int j = 0; j < certs.length; j++) {
          if (certs[j] != null && seen.add(certs[j])) {
            found.add(new X509CertificateToCertStoreMapper(certs[j], cs));
          }
        }
      } catch (Exception e) {
        log_.warn(tid, "Cannot search cert store " + cs.getUniqueID() + " for " + subjectDN, e);
      }
      // without "all" the first store that knows the subject is enough
      if (!all && !found.isEmpty()) {
        break;
      }
    }
    CertInfo[] infos = new CertInfo[found.size()];
    for (int i = 0; i < infos.length; i++) {
      X509CertificateToCertStoreMapper m = (X509CertificateToCertStoreMapper) found.get(i);
      log_.debug(tid, "Found " + subjectDN + " in cert store " + m.getCertStore().getUniqueID(),
          null);
      infos[i] = new CertIssuerImpl(m.getX509Certificate(), this);
    }
    return infos;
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
