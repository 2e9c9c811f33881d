/*
 * A handle on a certificate found in one of the configured cert stores (or given by the user),
 * together with the cert info store it belongs to. Certification paths are lists of these, target
 * first and trust anchor last.
 */
package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * Information about a certificate held by a {@link CertInfoStore}.
 */
public interface CertInfo {

  /**
   * Returns the certificate.
   *
   * @param tid the transaction id for logging
   * @return the certificate
   * @throws CertInfoStoreException if the certificate cannot be read
   */
  public X509Certificate getCertificate(TransactionId tid) throws CertInfoStoreException;

  /**
   * Tells whether the certificate is self-issued, i.e. its subject and issuer names are equal.
   *
   * @return true if the certificate is self-issued
   */
  public boolean isSelfIssued();

  /**
   * Returns the store this information belongs to, in which further certificates (issuers of
   * CRL signers, for instance) can be looked up.
   *
   * @return the cert info store, never null
   */
  public CertInfoStore getCertInfoStore();
}
