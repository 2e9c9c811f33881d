/*
 * The status of a revoked certificate. It is an Invalid status with the reason "revoked", so its
 * status code stays "Invalid" as the checkers compare it, and it adds the CRL reason code and the
 * revocation date.
 */
package iaik.pki.revocation;

import java.util.Date;

/**
 * Implementation of the revoked status.
 */
class Revoked extends Invalid implements RevocationStatusRevoked {

  /** The CRL reason code. */
  protected int revocationReason_;

  /** The date of the revocation. */
  protected Date revocationDate_;

  /**
   * Creates a new <code>Revoked</code> instance.
   *
   * @param date the date for which the status was checked
   * @param revocationReason the CRL reason code, 0 (unspecified) if none was given
   * @param revocationDate the date of the revocation
   */
  public Revoked(Date date, int revocationReason, Date revocationDate) {
    super(date, INVALID_REASON_REVOKED);
    revocationReason_ = revocationReason;
    revocationDate_ = revocationDate;
  }

  /**
   * @see RevocationStatusRevoked#getRevocationReason()
   */
  public int getRevocationReason() {
    return revocationReason_;
  }

  /**
   * @see RevocationStatusRevoked#getRevocationDate()
   */
  public Date getRevocationDate() {
    return revocationDate_;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(" at ").append(revocationDate_).append(" (");
    if (revocationReason_ >= 0 && revocationReason_ < ALL_ARRAY.length) {
      sb.append(ALL_ARRAY[revocationReason_]);
    } else {
      sb.append("reason code ").append(revocationReason_);
    }
    return sb.append(')').toString();
  }
}
