/*
 * Processes the BasicConstraints extension (2.5.29.19) for path validation, RFC 5280 6.1.4
 * (k)(m): it requires an intermediate CA certificate to be a CA and lowers max_path_length to
 * its pathLenConstraint.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;

/**
 * This class processes the BasicConstraints extension.
 *
 * @see ValidationStatus
 */
class BasicConstraintsHandler extends ExtensionHandler {

  /**
   * Constructs a BasicConstraintsHandler object.
   */
  protected BasicConstraintsHandler() {
    // nothing to do
  }

  /**
   * Processes a BasicConstraints extension.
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
    if (currentStatus.isLastCertificate()) {
      return true;
    }
    if (extension == null) {
      // RFC 5280, 6.1.4 (k): nothing here tells out of band that a version 1 or 2 certificate
      // is a CA, so it is refused like a version 3 one without the extension
      log_.info(tid, "Intermediate certificate without basic constraints", null);
      return false;
    }
    BasicConstraints basicConstraints = (BasicConstraints) extension;
    if (!basicConstraints.ca()) {
      log_.info(tid, "Intermediate certificate is no CA certificate", null);
      return false;
    }
    int pathLen = basicConstraints.getPathLenConstraint();
    if (pathLen >= 0 && pathLen < currentStatus.getMaxPathLength()) {
      log_.debug(tid, "max path length set to " + pathLen, null);
      currentStatus.setMaxPathLength(pathLen);
    }
    return true;
  }
}
