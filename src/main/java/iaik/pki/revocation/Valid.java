/*
 * The revocation status "Valid": the certificate was not revoked at the concerned date.
 */
package iaik.pki.revocation;

import java.util.Date;

/**
 * Implementation of the "Valid" status.
 */
class Valid extends CertificateStatus {

  /**
   * Creates a new <code>Valid</code> instance.
   *
   * @param date the date for which the status was checked
   */
  public Valid(Date date) {
    super(date);
  }

  /**
   * @return "Valid"
   */
  public String getStatusCode() {
    return "Valid";
  }
}
