package iaik.pki.store.certstore;

import iaik.pki.store.observer.NotificationData;
import iaik.x509.X509Certificate;

/**
 * Event, indicating that certificates are removed from Cache
 * 
 */
public interface CertificateRemovedEvent extends NotificationData {

  /**
   * is called by observer to get all removed certs.
   * 
   * @return Array with X509Certificates
   */
  public X509Certificate[] getRemovedCertificates();

}
