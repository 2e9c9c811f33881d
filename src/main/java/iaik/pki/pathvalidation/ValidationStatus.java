/*
 * The state of a running path validation (RFC 5280, section 6.1.2) as the extension handlers
 * read and change it: the position in the chain, the policy tree and policy counters, the
 * remaining path length and the name constraints collected so far. ValidatorImpl implements it.
 * The permitted subtrees setter keeps ValidatorImpl's spelling, setPermtittedSubtrees.
 */
package iaik.pki.pathvalidation;

/**
 * State of a running path validation.
 */
interface ValidationStatus {

  /**
   * Tells whether the certificate being processed is the last one (the target).
   *
   * @return true for the target certificate
   */
  public boolean isLastCertificate();

  /**
   * Returns the index of the certificate being processed, 1 for the certificate issued by the
   * trust anchor up to n for the target; it equals the depth of that certificate in the policy
   * tree.
   *
   * @return the certificate index
   */
  public int getCertificateIndex();

  /**
   * Returns max_path_length.
   *
   * @return the remaining number of intermediate certificates allowed
   */
  public int getMaxPathLength();

  /**
   * Sets max_path_length.
   *
   * @param maxPathLength the remaining number of intermediate certificates allowed
   */
  public void setMaxPathLength(int maxPathLength);

  /**
   * Returns the root of the valid policy tree.
   *
   * @return the root, or null if the tree is empty
   */
  public PolicyNodeImpl getPolicyTree();

  /**
   * Empties the valid policy tree.
   */
  public void clearPolicyTree();

  /**
   * Returns explicit_policy.
   *
   * @return the explicit_policy counter
   */
  public int getRequireExplicitPolicy();

  /**
   * Sets explicit_policy.
   *
   * @param explicit the explicit_policy counter
   */
  public void setRequireExplicitPolicy(int explicit);

  /**
   * Returns policy_mapping.
   *
   * @return the policy_mapping counter
   */
  public int getInhibitPolicyMapping();

  /**
   * Sets policy_mapping.
   *
   * @param inhibit the policy_mapping counter
   */
  public void setInhibitPolicyMapping(int inhibit);

  /**
   * Returns inhibit_anyPolicy.
   *
   * @return the inhibit_anyPolicy counter
   */
  public int getInhibitAnyPolicy();

  /**
   * Sets inhibit_anyPolicy.
   *
   * @param inhibit the inhibit_anyPolicy counter
   */
  public void setInhibitAnyPolicy(int inhibit);

  /**
   * Returns permitted_subtrees.
   *
   * @return the permitted subtrees, or null if name constraints are not processed
   */
  public PermittedSubtrees getPermittedSubtrees();

  /**
   * Sets permitted_subtrees (the spelling is ValidatorImpl's).
   *
   * @param permittedSubtrees the permitted subtrees
   */
  public void setPermtittedSubtrees(PermittedSubtrees permittedSubtrees);

  /**
   * Returns excluded_subtrees.
   *
   * @return the excluded subtrees, or null if name constraints are not processed
   */
  public ExcludedSubtrees getExcludedSubtrees();

  /**
   * Sets excluded_subtrees.
   *
   * @param excludedSubtrees the excluded subtrees
   */
  public void setExcludedSubtrees(ExcludedSubtrees excludedSubtrees);
}
