/*
 * The outcome of PKIModule.validateCertificate: whether the certificate is valid and the result
 * of the path validation behind that answer. The validation result is never null, also when no
 * certification path was found, because callers such as RevocationTrustProfileImpl read its
 * revocation infos before they look at the validity.
 */
package iaik.pki;

import iaik.pki.pathvalidation.ValidationResult;

/**
 * Result of a certificate validation.
 */
public interface PKIResult {

  /**
   * Tells whether the certificate was found valid.
   *
   * @return true if a certification path to a trust anchor was found and validated
   */
  boolean isCertificateValid ();

  /**
   * Returns the result of the path validation. For a valid certificate it is a
   * {@link iaik.pki.pathvalidation.ValidationResultValid}.
   *
   * @return the validation result, never <code>null</code>
   */
  ValidationResult getValidationResult ();
}
