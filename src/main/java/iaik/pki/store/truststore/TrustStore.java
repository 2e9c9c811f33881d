/*
 * A store of trusted certificates, the trust anchors of path construction. The memory, directory
 * and db2 trust stores implement it; TrustStoreFactory hands them out by profile.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Set;

/**
 * A store of trust anchors.
 */
public interface TrustStore {

  /**
   * Tells whether a certificate is trusted. Errors of the store are logged and answered with
   * false.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return true if the certificate is in this store
   */
  public boolean isCertificateTrusted(X509Certificate cert, TransactionId tid);

  /**
   * Returns all trusted certificates.
   *
   * @param tid the transaction id for logging
   * @return a new set of X509Certificate objects
   * @throws TrustStoreException if the store cannot be read
   */
  public Set getTrustedCertificates(TransactionId tid) throws TrustStoreException;

  /**
   * Adds a trusted certificate.
   *
   * @param cert the certificate; must not be null
   * @param tid the transaction id for logging
   * @return whether the certificate was added (the stores differ on an already present one)
   * @throws TrustStoreException if the certificate cannot be stored
   */
  public boolean addCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException;

  /**
   * Removes a trusted certificate.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return true if the certificate was trusted and is not any more
   * @throws TrustStoreException if the store cannot be changed
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId tid)
      throws TrustStoreException;
}
