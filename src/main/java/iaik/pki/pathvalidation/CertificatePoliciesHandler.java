/*
 * Processes the CertificatePolicies extension (2.5.29.32) for path validation, RFC 5280 6.1.3
 * (d)-(f): it updates the valid policy tree with the certificate's policies, and clears the tree
 * when the certificate has none.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * This class processes the CertificatePolicies extension.
 *
 * @see ValidationStatus
 */
class CertificatePoliciesHandler extends ExtensionHandler {

  /**
   * Constructs a CertificatePoliciesHandler object.
   */
  protected CertificatePoliciesHandler() {
    // nothing to do
  }

  /**
   * Processes a CertificatePolicies extension.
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
    // TODO(issue 5, path validation):
    // getPolicyTree/getCertificateIndex/getInhibitAnyPolicy/isLastCertificate;
    // PolicyNodeImpl getNodes(i-1), getExpectedPolicies, addChild, pruneTree(i-1); extension
    // null -> clearPolicyTree().
    throw new UnsupportedOperationException("not yet implemented");
  }
}
