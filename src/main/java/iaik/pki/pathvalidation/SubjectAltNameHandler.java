/*
 * Processes the SubjectAltName extension (2.5.29.17) for path validation, RFC 5280 6.1.3 (b)(c):
 * it checks the subject name, e-mail addresses in it and every subject alternative name against
 * the permitted and excluded subtrees; it runs also when the certificate has no such extension.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * This class processes the SubjectAltName extension.
 *
 * @see ValidationStatus
 */
class SubjectAltNameHandler extends ExtensionHandler {

  /**
   * Constructs a SubjectAltNameHandler object.
   */
  protected SubjectAltNameHandler() {
    // nothing to do
  }

  /**
   * Processes a SubjectAltName extension.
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
    // TODO(issue 5, path validation): null subtrees (name constraints not processed) ->
    // true; Name and each GeneralName must be within getPermittedSubtrees() and not within
    // getExcludedSubtrees().
    throw new UnsupportedOperationException("not yet implemented");
  }
}
