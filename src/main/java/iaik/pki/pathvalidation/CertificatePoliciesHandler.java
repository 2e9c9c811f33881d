/*
 * Processes the CertificatePolicies extension (2.5.29.32) for path validation, RFC 5280 6.1.3
 * (d)-(f): it updates the valid policy tree with the certificate's policies, clears the tree
 * when the certificate has none, and fails when an explicit policy is required and the tree is
 * gone.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CertificatePolicies;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
    PolicyNodeImpl policyTree = currentStatus.getPolicyTree();
    if (extension == null) {
      // (e): without policies the tree is gone
      if (policyTree != null) {
        log_.debug(tid, "No certificate policies, clearing the policy tree", null);
        currentStatus.clearPolicyTree();
      }
    } else if (policyTree != null) {
      CertificatePolicies policies = (CertificatePolicies) extension;
      boolean critical = policies.isCritical();
      int certificateIndex = currentStatus.getCertificateIndex();
      List parents = policyTree.getNodes(certificateIndex - 1);
      PolicyInformation[] infos = policies.getPolicyInformation();
      Set anyPolicyQualifiers = null;
      // (d)(1): each policy other than anyPolicy below the nodes expecting it, else below
      // anyPolicy nodes
      for (int k = 0; k < infos.length; k++) {
        String policy = infos[k].getPolicyIdentifier().getID();
        Set qualifiers = getQualifiers(infos[k]);
        if (policy.equals(PolicyNodeImpl.X509_ANY_POLICY_)) {
          anyPolicyQualifiers = qualifiers;
          continue;
        }
        boolean matched = false;
        Iterator iter = parents.iterator();
        while (iter.hasNext()) {
          PolicyNodeImpl node = (PolicyNodeImpl) iter.next();
          if (node.getExpectedPolicies().contains(policy)) {
            node.addChild(policy, qualifiers, critical);
            matched = true;
          }
        }
        if (!matched) {
          iter = parents.iterator();
          while (iter.hasNext()) {
            PolicyNodeImpl node = (PolicyNodeImpl) iter.next();
            if (node.getValidPolicy().equals(PolicyNodeImpl.X509_ANY_POLICY_)) {
              node.addChild(policy, qualifiers, critical);
            }
          }
        }
      }
      // (d)(2): anyPolicy expands to every expected policy not yet a child
      boolean selfIssued = cert.getSubjectDN().equals(cert.getIssuerDN());
      if (anyPolicyQualifiers != null && (currentStatus.getInhibitAnyPolicy() > 0
          || (!currentStatus.isLastCertificate() && selfIssued))) {
        Iterator iter = parents.iterator();
        while (iter.hasNext()) {
          PolicyNodeImpl node = (PolicyNodeImpl) iter.next();
          Set present = new HashSet();
          Iterator children = node.getChildren();
          while (children.hasNext()) {
            present.add(((PolicyNodeImpl) children.next()).getValidPolicy());
          }
          Iterator expected = new HashSet(node.getExpectedPolicies()).iterator();
          while (expected.hasNext()) {
            String policy = (String) expected.next();
            if (!present.contains(policy)) {
              node.addChild(policy, anyPolicyQualifiers, critical);
            }
          }
        }
      }
      // (d)(3): remove the nodes without children
      policyTree = policyTree.pruneTree(certificateIndex - 1);
      if (policyTree == null) {
        currentStatus.clearPolicyTree();
      }
      if (log_.isDebugEnabled()) {
        log_.debug(tid, "Policy tree (after processing certificate policies of "
            + cert.getSubjectDN() + "):" + Constants.LINE_SEPARATOR
            + (policyTree == null ? "null" : policyTree.toStringForDebug()), null);
      }
    }
    // (f)
    if (currentStatus.getRequireExplicitPolicy() <= 0 && currentStatus.getPolicyTree() == null) {
      log_.info(tid, "Explicit policy required, but no valid policy", null);
      return false;
    }
    return true;
  }

  /**
   * Returns the qualifiers of a policy entry as a set.
   *
   * @param info the policy entry
   * @return the set of PolicyQualifierInfo, empty if there are none
   */
  private static Set getQualifiers(PolicyInformation info) {
    Set qualifiers = new HashSet();
    PolicyQualifierInfo[] infos = info.getPolicyQualifiers();
    if (infos != null) {
      for (int i = 0; i < infos.length; i++) {
        qualifiers.add(infos[i]);
      }
    }
    return qualifiers;
  }
}
