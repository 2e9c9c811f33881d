/*
 * The profile side of path validation: the RFC 5280 inputs (initial policy set and the three
 * initial policy flags) and the switches for policy processing, name constraints processing and
 * revocation checking. DefaultPKIProfile implements it.
 */
package iaik.pki.pathvalidation;

import java.util.Set;

/**
 * Profile of path validation.
 */
public interface ValidationProfile {

  /**
   * Returns the initial policy set (RFC 5280 user-initial-policy-set).
   *
   * @return the policy OIDs as dotted strings, never null; empty means any policy
   */
  public Set getInitialPolicySet();

  /**
   * Returns the initial-policy-mapping-inhibit input.
   *
   * @return true if policy mapping is inhibited from the start
   */
  public boolean getInitialPolicyMappingInhibit();

  /**
   * Returns the initial-explicit-policy input.
   *
   * @return true if an acceptable policy is required from the start
   */
  public boolean getInitialExplicitPolicy();

  /**
   * Returns the initial-any-policy-inhibit input.
   *
   * @return true if anyPolicy is inhibited from the start
   */
  public boolean getInitialAnyPolicyInhibit();

  /**
   * Tells whether name constraints are processed.
   *
   * @return true if name constraints are processed
   */
  public boolean getNameConstraintsProcessing();

  /**
   * Tells whether certificate policies are processed.
   *
   * @return true if policies are processed
   */
  public boolean getPolicyProcessing();

  /**
   * Tells whether the revocation status of the chain's certificates is checked.
   *
   * @return true if revocation is checked
   */
  public boolean getRevocationChecking();
}
