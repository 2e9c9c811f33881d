/*
 * The revocation status of a certificate at a date, as a status checker found it, with the
 * revocation information it was based on. The status code is one of the literals "Valid",
 * "Invalid" and "Unknown"; DefaultCertificateStatusChecker compares them with ==, so
 * implementations must return these literals.
 */
package iaik.pki.revocation;

import java.util.Collection;
import java.util.Date;

/**
 * The revocation status of a certificate.
 */
public interface RevocationStatus {

  /**
   * Returns the status code.
   *
   * @return "Valid", "Invalid" or "Unknown"
   */
  public String getStatusCode();

  /**
   * Returns the date the status applies to.
   *
   * @return the date
   */
  public Date getDate();

  /**
   * Returns the revocation information (iaik.pki.store.revocation.RevocationInfo objects) the
   * status is based on.
   *
   * @return the revocation infos, or null if there are none
   */
  public Collection getRevocationInfoList();
}
