/*
 * Applies a certificate's policy mapping pairs to the policy tree held in the shared
 * ValidationStatus. handleExtension first groups the pairs into a map from each issuer-domain
 * policy to the set of its subject-domain policies, and rejects any pair that names anyPolicy. It
 * then visits the tree nodes at the current certificate's depth. While inhibitPolicyMapping is
 * above zero, matching nodes get the mapped policies as expected policies, or a new node is added
 * under the anyPolicy node's parent. Otherwise matching nodes are deleted and the tree is pruned,
 * possibly down to nothing.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyMapping;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.PolicyMappings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class processes the PolicyMappings extension.
 *
 * @see ValidationStatus
 */
class PolicyMappingsHandler extends ExtensionHandler {

    /**
     * Constructs a PolicyMappingsHandler object
     */
    protected PolicyMappingsHandler() {
        // nothing to do
    }

    /**
     * Processes a PolicyMappings extension.
     * <p>
     * This method thakes the PolicyMappings extension, creates a Map
     * of all issuerDomainPolicy subjectDomainPolicy pairs and updates
     * the policy tree.
     * This method returns instantly when the last certificate is processed.
     *
     * @param currentStatus the validation status to be set
     * @param cert the certificate being validated
     * @param extension the extension to be processed
     * @param tid the transaction ID to be used for logging
     * @return false if a mapping to or from anyPolicy is found, true otherwise
     * @throws ValidationException if an error has occured during execution
     * @see iaik.pki.pathvalidation.ValidationStatus
     */
    public boolean handleExtension(ValidationStatus currentStatus, X509Certificate cert, V3Extension extension, TransactionId tid) throws ValidationException {
        // A certificate without the extension leaves the status untouched and counts as success.
        if (extension == null) {
            return true;
        }

        // policy mappings are not processed for the end certificate
        if (currentStatus.isLastCertificate()) {
            return true;
        }

        PolicyMappings mappingsExtension = (PolicyMappings) extension;
        PolicyMapping[] mappings = mappingsExtension.getMappings();
        // A missing or empty mapping array is treated like an absent extension, so nothing below
        // ever runs with zero pairs.
        if ((mappings == null) || (mappings.length == 0)) {
            return true;
        }

        log_.debug(tid, "Processing policy mappings extension", null);

        // Groups the pairs by issuer policy. For example, pairs (A,B), (A,C) and (D,E) give
        // {A=[B,C], D=[E]}, and a duplicate pair collapses in the HashSet. Later iteration over
        // the keys follows HashMap order, which is unspecified.
        Map map = new HashMap();
        PolicyMapping mapping;
        String issuerPolicy, subjectPolicy;
        Set subjectPolicies;

        log_.debug(tid, mappings.length + " issuerDomainPolicy - subjectDomainPolicy pairs found", null);

        for (int i = 0; i < mappings.length; i++) {
            mapping = mappings[i];
            issuerPolicy = mapping.getIssuerDomainPolicy().getID();
            subjectPolicy = mapping.getSubjectDomainPolicy().getID();
            if (log_.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("pair number ");
                sb.append(i + 1);
                sb.append(":");
                sb.append(Constants.LINE_SEPARATOR);
                sb.append(" issuerDomainPolicy: ");
                sb.append(issuerPolicy);
                sb.append(Constants.LINE_SEPARATOR);
                sb.append("subjectDomainPolicy: ");
                sb.append(subjectPolicy);
                log_.debug(tid, sb.toString(), null);
            }
            // mapping to or from 'anyPolicy' is not allowed
            if (issuerPolicy.equals(PolicyNodeImpl.X509_ANY_POLICY_) ||
                    subjectPolicy.equals(PolicyNodeImpl.X509_ANY_POLICY_)) {
                // The check runs inside the loop before the pair is stored, so a rejection happens
                // before any tree node is changed; only the local map holds the earlier pairs.
                log_.debug(tid, "Mapping to and from anyPolicy is not permitted: ", null);
                return false;
            }
            // The set is created on an issuer policy's first appearance and stored before adding,
            // so later pairs with the same issuer extend that same set.
            subjectPolicies = (Set) map.get(issuerPolicy);
            if (subjectPolicies == null) {
                subjectPolicies = new HashSet();
                map.put(issuerPolicy, subjectPolicies);
            }
            subjectPolicies.add(subjectPolicy);
        }

        // Without a policy tree there is nothing to map. The grouping and anyPolicy check above
        // have still run, so an anyPolicy mapping yields false even then.
        PolicyNodeImpl policyTree = currentStatus.getPolicyTree();
        if (policyTree == null) {
            log_.debug(tid, "policy tree is null, exiting PolicyMappings processing", null);
            return true;
        }
        // The inhibit counter picks the branch below: any positive value applies the mappings,
        // while zero or a negative value deletes the mapped nodes instead.
        int policyMapping = currentStatus.getInhibitPolicyMapping();
        int certificateIndex = currentStatus.getCertificateIndex();
        // Only nodes at the depth of the current certificate are candidates. The list is fetched
        // once and shared by every issuer policy in the loop.
        List nodes = policyTree.getNodes(certificateIndex);
        Iterator issuerPolicyIter = map.keySet().iterator();
        PolicyNodeImpl node, anyNode, parent;

        while (issuerPolicyIter.hasNext()) {
            boolean found = false;
            boolean critical;
            issuerPolicy = (String) issuerPolicyIter.next();
            subjectPolicies = (Set) map.get(issuerPolicy);
            if (policyMapping > 0) {
                anyNode = null;
                Iterator nodeIter = nodes.iterator();
                // Every node carrying the issuer policy is updated, not just the first. If several
                // anyPolicy nodes sit at this depth, the last one seen is kept.
                while (nodeIter.hasNext()) {
                    node = (PolicyNodeImpl) nodeIter.next();
                    String validPolicy = node.getValidPolicy();
                    if (validPolicy.equals(issuerPolicy)) {
                        node.setExpectedPolicies(subjectPolicies);
                        found = true;
                    } else if (validPolicy.equals(PolicyNodeImpl.X509_ANY_POLICY_)) {
                        anyNode = node;
                    }
                }
                // An issuer policy that no node carries is added beside the anyPolicy node, as a
                // child of that node's parent, so it follows the anyPolicy path.
                if (!found && anyNode != null) {
                    parent = anyNode.getParent();
                    try {
                        CertificatePolicies policies = (CertificatePolicies)
                                cert.getExtension(CertificatePolicies.oid);
                        PolicyInformation[] policyInformations = policies.getPolicyInformation();
                        Set policyQualifiers = new HashSet();
                        // Only qualifiers attached to the anyPolicy entry of this certificate's
                        // CertificatePolicies extension are copied onto the new node; all other
                        // entries are skipped.
                        for (int i = 0; i < policyInformations.length; i++) {
                            PolicyInformation info = policyInformations[i];
                            String poid = info.getPolicyIdentifier().getID();
                            if (PolicyNodeImpl.X509_ANY_POLICY_.equals(poid)) {
                                PolicyQualifierInfo[] policyQualifierInfos = info.getPolicyQualifiers();
                                if (policyQualifierInfos != null) {
                                    for (int j = 0; j < policyQualifierInfos.length; j++) {
                                        policyQualifiers.add(policyQualifierInfos[j]);
                                    }
                                }
                            }
                        }

                        // The new node records the criticality of the CertificatePolicies
                        // extension, not of the PolicyMappings extension.
                        critical = policies.isCritical();
                        node = parent.addChild(issuerPolicy, policyQualifiers, critical);
                        node.setExpectedPolicies(subjectPolicies);
                    } catch (X509ExtensionInitException xeiex) {
                        // certificate policies could not be initialized, no node is added
                    }
                }
            } else {
                // Matching nodes are dropped both from the depth list, through the iterator, and
                // from their parent. Later issuer policies in this loop therefore no longer see
                // them.
                Iterator nodeIter = nodes.iterator();
                while (nodeIter.hasNext()) {
                    node = (PolicyNodeImpl) nodeIter.next();
                    if (node.getValidPolicy().equals(issuerPolicy)) {
                        log_.debug(tid, "removing node with valid policy " + node.getValidPolicy() +
                                " because policyMapping variable is zero", null);
                        nodeIter.remove();
                        parent = node.getParent();
                        parent.removeChild(node);
                    }
                }

                if (log_.isDebugEnabled()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("pruning policy tree");
                    sb.append(Constants.LINE_SEPARATOR);
                    sb.append("policy tree before pruning: ");
                    sb.append(Constants.LINE_SEPARATOR);
                    sb.append(policyTree.toStringForDebug());
                    log_.debug(tid, sb.toString(), null);
                }
                // Pruning is requested at the depth above the current certificate, after the
                // deletions. A null result is treated as the whole tree being gone.
                policyTree = policyTree.pruneTree(certificateIndex - 1);
                if (policyTree == null) {
                    // The status must be cleared explicitly, because setting the local variable to
                    // null does not change what ValidationStatus holds. The loop then stops, since
                    // no nodes remain to map.
                    currentStatus.clearPolicyTree();
                    log_.debug(tid, "policy tree after pruning: " + policyTree, null);
                    // nothing left to prune
                    break;
                } else {
                    log_.debug(tid, "policy tree after pruning: " + Constants.LINE_SEPARATOR +
                            policyTree.toStringForDebug(), null);
                }
            }
        }

        // The null case is logged separately because toStringForDebug cannot be called on a
        // missing tree.
        if (policyTree == null) {
            if (log_.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Policy tree (after processing policy mappings extension of certificate ");
                sb.append(cert.getSubjectDN());
                sb.append("):");
                sb.append(Constants.LINE_SEPARATOR);
                sb.append(policyTree);
                log_.debug(tid, sb.toString(), null);
            }
        } else {
            if (log_.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Policy tree (after processing policy mappings extension of certificate ");
                sb.append(cert.getSubjectDN());
                sb.append("):");
                sb.append(Constants.LINE_SEPARATOR);
                sb.append(policyTree.toStringForDebug());
                log_.debug(tid, sb.toString(), null);
            }
        }

        // Reaching this point means every pair was accepted, even when pruning removed the whole
        // tree.
        return true;
    }

}
