/*
 * Processes the InhibitAnyPolicy extension (2.5.29.54) for path validation, RFC 5280 6.1.4 (j):
 * it lowers inhibit_anyPolicy to the certificate's skipCerts.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.InhibitAnyPolicy;

/**
 * This class processes the InhibitAnyPolicy extension.
 *
 * @see ValidationStatus
 */
class InhibitAnyPolicyHandler extends ExtensionHandler {

  /**
   * Constructs a InhibitAnyPolicyHandler object.
   */
  protected InhibitAnyPolicyHandler() {
    // nothing to do
  }

  /**
   * Processes a InhibitAnyPolicy extension.
   *
   * @param currentStatus the validation status to be read and set
   * @param cert the certificate being validated
   * @param extension the extension, or null if the certificate lacks it
   * @param tid the transaction ID to be used for logging
   * @return true if the certificate passes, false otherwise
   * @throws ValidationException if an error has occured during execution
   */
  public boolean handleExtension(ValidationStatus currentStatus, X509Certificate cert,
      V3Extension extension, TransactionId tid) throws ValidationException {
    if (extension == null || currentStatus.isLastCertificate()) {
      return true;
    }
    int skipCerts = ((InhibitAnyPolicy) extension).getSkipCerts();
    if (skipCerts < currentStatus.getInhibitAnyPolicy()) {
      log_.debug(tid, "inhibitAnyPolicy set to " + skipCerts, null);
      currentStatus.setInhibitAnyPolicy(skipCerts);
    }
    return true;
  }
}
