/*
 * A revoked status, with the CRL reason code and the date of the revocation. ALL_ARRAY names the
 * CRL reason codes of RFC 5280 by their value (7 is not used).
 */
package iaik.pki.revocation;

import java.util.Date;

/**
 * A revocation status for a revoked certificate. Its status code is "Invalid".
 */
public interface RevocationStatusRevoked extends RevocationStatus {

  /**
   * The names of the CRL reason codes, indexed by code.
   */
  public final static String[] ALL_ARRAY = { "unspecified", "keyCompromise", "cACompromise",
      "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", "unused",
      "removeFromCRL", "privilegeWithdrawn", "aACompromise" };

  /**
   * Returns the CRL reason code of the revocation.
   *
   * @return the reason code, 0 (unspecified) if none was given
   */
  public int getRevocationReason();

  /**
   * Returns the date of the revocation.
   *
   * @return the revocation date
   */
  public Date getRevocationDate();
}
