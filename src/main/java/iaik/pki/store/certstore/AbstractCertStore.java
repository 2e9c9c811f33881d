/*
 * Shared base for certificate stores that adds observer handling to the CertStore contract.
 * Observers registered with addObserver receive every NotificationData passed to notify. The batch
 * removeCertificate loops over the abstract single-certificate removal, collects the certificates
 * actually removed, and publishes them to observers as one CertificateRemovedEventImpl. Subclasses
 * supply storage, lookup, parameters and the single removal.
 */
package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.observer.NotificationData;
import iaik.pki.store.observer.Observer;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Class for certstore handling
 * 
 */
public abstract class AbstractCertStore implements CertStore {

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Observers are kept in a HashSet, so registering an observer equal to one already present has
   * no effect, and the order of notification is not defined.
   */
  protected Set observers_ = new HashSet();

    /* @see
     * iaik.pki.store.certstore.CertStore#getParameters()
     */
  public abstract CertStoreParameters getParameters();

    /* @see
     * iaik.pki.store.certstore.CertStore#isReadOnly()
     */
  public abstract boolean isReadOnly();

  public abstract String getUniqueID();
  
    /* @see
     * iaik.pki.store.certstore.CertStore#storeCertificate(iaik.x509.X509Certificate,
     * iaik.logging.TransactionId)
     */
  public abstract void storeCertificate(X509Certificate cert, TransactionId transactionId)
      throws CertStoreException;

    /* @see
     * iaik.pki.store.observer.Observable#addObserver(iaik.pki.store.observer.Observer)
     */
  public void addObserver(Observer observer) {
    if (observer == null) {
      throw new NullPointerException("Can't register null as observer");
    }
    observers_.add(observer);
  }

    /* @see
     * iaik.pki.store.observer.Observable#removeObserver(iaik.pki.store.observer.Observer)
     */
  public boolean removeObserver(Observer observer) {
    if (observer == null) {
      throw new NullPointerException("Can't remove null from observer list");
    }
    return observers_.remove(observer);
  }

    /* @see
     * iaik.pki.store.observer.Observable#notify(iaik.pki.store.observer.NotificationData)
     */
  public void notify(NotificationData data) {
    // Observers are called one after another on the calling thread. An exception from one of them
    // ends the loop and reaches the caller of notify.
    Iterator iter = observers_.iterator();

    while (iter.hasNext()) {
      Observer observer = (Observer) iter.next();
      observer.notify(data);
    }
  }

  /**
   * remove certificate from certstore
   * 
   * @param cert
   *          Certificate to remove
   * @param transactionId
   *          for logging purpose
   * @return true if the certificate was removed
   * @throws CertStoreException
   *           if a read only store is tried to modify
   */
  protected abstract boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
      throws CertStoreException;

  /**
   * helper method to notify certificates recently removed,
   * 
   * @param v
   *          Vector with Collection of Certificates
   */
  protected void notify(Vector v) {
    // An empty batch sends no event, so observers only ever see events that carry at least one
    // certificate.
    if (v.size() > 0) {
      // A sized array is passed to toArray so that the result has the runtime type
      // X509Certificate[] that the cast needs.
      X509Certificate[] removed = new X509Certificate[v.size()];
      removed = (X509Certificate[]) v.toArray(removed);
      CertificateRemovedEvent cre = new CertificateRemovedEventImpl(removed);
      notify(cre);
    }
  }

  /**
   * removes certificates from certstore
   * 
   * @param cert
   *          Array of Certificates to remove
   * @param transactionId
   *          for logging purpose
   * @throws CertStoreException
   *           if a problem with the removal occured
   */

  public void removeCertificate(X509Certificate[] cert, TransactionId transactionId)
      throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Can't remove null from certstore");
    }
    Vector v = new Vector();

    // Certificates for which the single removal returns false are skipped without notice and are
    // not reported to observers.
    for (int i = 0; i < cert.length; i++) {
      try {

        if (removeCertificate(cert[i], transactionId)) {
          log_.debug(transactionId, "Certificate successfully removed: ", null);
          v.add(cert[i]);
        }

      } catch (CertStoreException cse) {
        // Reports what was removed before the failure and then stops. With three certificates
        // where the second throws, the first is announced if it was removed, and the third is
        // never tried.
        notify(v);
        throw new CertStoreException("Some certificates cannot be removed", cse, getClass().getName()
            + ":15");
      }
    }

    notify(v);

  }

    /* @see
     * iaik.pki.store.certstore.CertStore#getCertificates(iaik.pki.store.certstore.CertSelector,
     * iaik.logging.TransactionId)
     */
  public abstract X509Certificate[] getCertificates(CertSelector selector, TransactionId transactionId)
      throws CertStoreException;

}
