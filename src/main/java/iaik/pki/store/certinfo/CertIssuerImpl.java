/*
 * Plain holder of a certificate, the cert info store it belongs to and the status of the last
 * signature check made with it. Path construction creates a new one for every element of every
 * path, so a status recorded for one link is never reused for another.
 */
package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * Default {@link CertIssuer} implementation.
 */
public class CertIssuerImpl implements CertIssuer {

  /** The certificate. */
  protected X509Certificate cert_;

  /** The store this information belongs to. */
  protected CertInfoStore store_;

  /** The status of the last check made with this issuer. */
  protected int status_ = NOT_CHECKED;

  /**
   * Constructor.
   *
   * @param cert the certificate; must not be null
   * @param store the cert info store it belongs to; must not be null
   */
  public CertIssuerImpl(X509Certificate cert, CertInfoStore store) {
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null.");
    }
    if (store == null) {
      throw new NullPointerException("Cert info store must not be null.");
    }
    cert_ = cert;
    store_ = store;
  }

  // ---------------------------------------------------------------------------

  /**
   * @see CertInfo#getCertificate(TransactionId)
   */
  public X509Certificate getCertificate(TransactionId tid) throws CertInfoStoreException {
    return cert_;
  }

  /**
   * @see CertInfo#isSelfIssued()
   */
  public boolean isSelfIssued() {
    return cert_.getSubjectDN().equals(cert_.getIssuerDN());
  }

  /**
   * @see CertInfo#getCertInfoStore()
   */
  public CertInfoStore getCertInfoStore() {
    return store_;
  }

  /**
   * @see CertIssuer#getStatus()
   */
  public synchronized int getStatus() {
    return status_;
  }

  /**
   * @see CertIssuer#setStatus(int)
   */
  public synchronized void setStatus(int status) {
    status_ = status;
  }

  /**
   * Returns the subject of the certificate.
   *
   * @return a readable form of this object
   */
  public String toString() {
    return "CertIssuer[" + cert_.getSubjectDN() + "]";
  }
}
