/*
 * The revocation status "Unknown" with its reason. The reason is kept interned, so that a reason
 * built at run time (from an OCSP response) still compares equal by == with the literals that
 * DefaultCertificateStatusChecker tests for.
 */
package iaik.pki.revocation;

import java.util.Date;

/**
 * Implementation of the "Unknown" status.
 */
class Unknown extends CertificateStatus implements RevocationStatusUnknown {

  /**
   * The reason, one of {@link RevocationStatusUnknown#ALL}.
   */
  protected String unknownReason_;

  /**
   * Creates a new <code>Unknown</code> instance.
   *
   * @param date the date for which the status was checked
   * @param reason the reason, one of {@link RevocationStatusUnknown#ALL}; must not be null
   */
  public Unknown(Date date, String reason) {
    super(date);
    if (reason == null) {
      throw new NullPointerException("Reason mustn't be null");
    }
    unknownReason_ = reason.intern();
  }

  /**
   * @return "Unknown"
   */
  public String getStatusCode() {
    return "Unknown";
  }

  /**
   * @see RevocationStatusUnknown#getUnknownReason()
   */
  public String getUnknownReason() {
    return unknownReason_;
  }

  public String toString() {
    return super.toString() + ", reason: " + unknownReason_;
  }
}
