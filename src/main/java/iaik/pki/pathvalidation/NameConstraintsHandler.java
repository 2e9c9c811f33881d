/*
 * Processes the NameConstraints extension (2.5.29.30) for path validation, RFC 5280 6.1.4 (g):
 * it intersects the permitted subtrees and unites the excluded subtrees with the certificate's
 * name constraints.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * This class processes the NameConstraints extension.
 *
 * @see ValidationStatus
 */
class NameConstraintsHandler extends ExtensionHandler {

  /**
   * Constructs a NameConstraintsHandler object.
   */
  protected NameConstraintsHandler() {
    // nothing to do
  }

  /**
   * Processes a NameConstraints extension.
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
    // TODO(issue 5, path validation): null extension, isLastCertificate or null subtrees ->
    // true; fold permitted subtrees into getPermittedSubtrees() and excluded into
    // getExcludedSubtrees().
    throw new UnsupportedOperationException("not yet implemented");
  }
}
