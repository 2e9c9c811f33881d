/*
 * Event holding the array of certificates removed in one batch. AbstractCertStore builds it only
 * for non-empty batches.
 */
package iaik.pki.store.certstore;

import iaik.x509.X509Certificate;

/**
 * Event, indicating that certificates are removed from CertStore
 * 
 */
public class CertificateRemovedEventImpl implements CertificateRemovedEvent {

  protected X509Certificate[] removedCerts_;

  /**
   * creates new Instance of this class
   * 
   * @param cert
   *          Array with X509Certificates
   */
  public CertificateRemovedEventImpl(X509Certificate[] cert) {
    if (cert == null) {
      throw new NullPointerException("Cert mustn't be null");
    }
    // The array is kept as passed, not copied, so getRemovedCertificates returns that same array.
    removedCerts_ = cert;
  }

  /*
   * @see
   * iaik.pki.store.certstore.CertificateRemovedEvent#getRemovedCertificates()
   */
  public X509Certificate[] getRemovedCertificates() {
    return removedCerts_;
  }
}
