/*
 * Contract that every certificate store meets: look up certificates through a CertSelector, store
 * and remove them, and report its parameters and read-only state. Because a store is Observable,
 * it can notify registered observers, and AbstractCertStore uses this to announce batch removals
 * as a CertificateRemovedEvent. Stores are obtained through CertStoreFactory, which dispatches on
 * CertStoreParameters.getType().
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.observer.Observable;
import iaik.x509.X509Certificate;

/**
 * interface for certstore handling
 * 
 */
public interface CertStore extends Observable {

  /**
   * remove certificate from certstore.
   * 
   * @param cert
   *          Certificate that has to be removed, Array of Certificates to remove
   * @param transactionId
   *          for logging
   * @throws CertStoreException
   *           if the certificates cannot be removed
   */
  public void removeCertificate(X509Certificate[] cert, TransactionId transactionId) throws CertStoreException;

  /**
   * returns certificate from certstore.
   * 
   *  @param selector
   *          if null => all
   *          specifies and restricts what kind of objects have to be returned
   * @param transactionId
   *          for logging
   * @return an Array of  X509Certificates or null
   * @throws CertStoreException
   *           is thrown is a problem occurs
   */
  public X509Certificate[] getCertificates(CertSelector selector, TransactionId transactionId)
      throws CertStoreException;

  /**
   * returns the certstore parameters for this CertStore.
   * 
   * @return CertStoreParameters parameters of this CertStore
   */
  public CertStoreParameters getParameters();

  /**
   * indicates if the certstore supports adding and removing of certs.
   * 
   * @return true if read only
   */
  public boolean isReadOnly();
  
  /**
   * Carries no documentation here. AbstractCertStore keeps it abstract, so each concrete store
   * decides which string identifies it.
   */
  public String getUniqueID();

  /**
   * stores a new certificate in the certstore. the reference to the certificate is also stored.
   * 
   * @param cert
   *          the certificate to be stored
   * @param transactionId
   *          for logging
   * @throws CertStoreException
   *           if the certificate cannot be stored
   */
  public void storeCertificate(X509Certificate cert, TransactionId transactionId) throws CertStoreException;

}
