/*
 * Processes the KeyUsage extension (2.5.29.15) for path validation, RFC 5280 6.1.4 (n): it
 * requires an intermediate CA certificate whose key usage is present to allow keyCertSign.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

/**
 * This class processes the KeyUsage extension.
 *
 * @see ValidationStatus
 */
class KeyUsageHandler extends ExtensionHandler {

  /**
   * Constructs a KeyUsageHandler object.
   */
  protected KeyUsageHandler() {
    // nothing to do
  }

  /**
   * Processes a KeyUsage extension.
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
    if (!((KeyUsage) extension).isSet(KeyUsage.keyCertSign)) {
      log_.info(tid, "Key usage of intermediate certificate lacks keyCertSign", null);
      return false;
    }
    return true;
  }
}
