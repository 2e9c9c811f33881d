/*
 * Processes the NameConstraints extension (2.5.29.30) for path validation, RFC 5280 6.1.4 (g):
 * it intersects the permitted subtrees and unites the excluded subtrees with the certificate's
 * name constraints.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralSubtree;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.NameConstraints;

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
    PermittedSubtrees permitted = currentStatus.getPermittedSubtrees();
    ExcludedSubtrees excluded = currentStatus.getExcludedSubtrees();
    if (extension == null || currentStatus.isLastCertificate() || permitted == null
        || excluded == null) {
      return true;
    }
    NameConstraints nameConstraints = (NameConstraints) extension;
    GeneralSubtree[] subtrees = nameConstraints.getPermittedSubtrees();
    if (subtrees != null) {
      permitted.addSubtrees(subtrees);
      currentStatus.setPermtittedSubtrees(permitted);
    }
    subtrees = nameConstraints.getExcludedSubtrees();
    if (subtrees != null) {
      excluded.addSubtrees(subtrees);
      currentStatus.setExcludedSubtrees(excluded);
    }
    if (log_.isDebugEnabled()) {
      log_.debug(tid, "Permitted subtrees:" + Constants.LINE_SEPARATOR + permitted
          + "Excluded subtrees:" + Constants.LINE_SEPARATOR + excluded, null);
    }
    return true;
  }
}
