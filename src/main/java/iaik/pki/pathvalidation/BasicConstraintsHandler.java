/*
 * Processes the BasicConstraints extension (2.5.29.19) for path validation, RFC 5280 6.1.4
 * (k)(m): it requires an intermediate CA certificate to be a CA and lowers max_path_length to
 * its pathLenConstraint.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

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
    // TODO(issue 5, path validation): isLastCertificate -> true; intermediate: cA must be
    // true (absent on v3 -> false); pathLen < getMaxPathLength() ->
    // setMaxPathLength(pathLen).
    throw new UnsupportedOperationException("not yet implemented");
  }
}
