/*
 * The outcome of validating one certification path: VALID or INVALID, for an invalid path the
 * reason and the index of the failing certificate (0 = target, last = trust anchor), the chaining
 * mode used, the revocation status that made it fail and the revocation information collected on
 * the way. Every result is also a ValidationResultValid, which RevocationTrustProfileImpl relies
 * on when it casts a valid one.
 */
package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;

import java.util.Collection;

/**
 * Result of a path validation.
 */
public interface ValidationResult {

  /** Status of a valid path. */
  public final static String VALID = "VALID";

  /** Status of an invalid path. */
  public final static String INVALID = "INVALID";

  /** Failed reason: a certificate had expired. */
  public final static String CERTIFICATE_EXPIRED = "CERTIFICATE EXPIRED";

  /** Failed reason: a certificate was not yet valid. */
  public final static String CERTIFICATE_NOT_YET_VALID = "CERTIFICATE NOT YET VALID";

  /** Failed reason: a signature or key identifier did not chain, or no path was found. */
  public final static String CHAINING = "CHAINING";

  /** Failed reason: a certificate was revoked (or its status unknown). */
  public final static String REVOCATION = "REVOCATION";

  /** Failed reason: an extension (constraints, policies, key usage, ...) was violated. */
  public final static String EXTENSIONS = "EXTENSIONS";

  /**
   * Returns the status.
   *
   * @return {@link #VALID} or {@link #INVALID}
   */
  public String getStatus();

  /**
   * Returns why the path is invalid.
   *
   * @return one of the failed reasons, or null
   */
  public String getFailedReason();

  /**
   * Returns the index of the certificate that made the path invalid.
   *
   * @return the chain index (0 = target, last = trust anchor), or -1 if none is known
   */
  public int getIndex();

  /**
   * Returns the chaining mode the path was validated in.
   *
   * @return a mode of {@link ChainingModes#ALL}, or null if not known
   */
  public String getChainingMode();

  /**
   * Returns the revocation status that made the path invalid.
   *
   * @return the revocation status, or null
   */
  public RevocationStatus getRevocationStatus();

  /**
   * Returns the revocation information (iaik.pki.store.revocation.RevocationInfo) collected while
   * validating.
   *
   * @return the revocation infos, never null
   */
  public Collection getRevocationInfoList();
}
