/*
 * A CertInfo in the role of an issuer in a certification path. It remembers the result of the
 * last signature check made with it, so that the validator need not repeat it: -1 means a check
 * failed, 2 means a check succeeded, any other value (NOT_CHECKED) means not checked yet.
 */
package iaik.pki.store.certinfo;

/**
 * A {@link CertInfo} that issued another certificate of a certification path.
 */
public interface CertIssuer extends CertInfo {

  /** Status: no check has been made with this issuer. */
  public static final int NOT_CHECKED = 0;

  /**
   * Returns the status of the last check made with this issuer.
   *
   * @return -1 (failed), 2 (verified) or {@link #NOT_CHECKED}
   */
  public int getStatus();

  /**
   * Records the status of a check made with this issuer.
   *
   * @param status -1 (failed), 2 (verified) or {@link #NOT_CHECKED}
   */
  public void setStatus(int status);
}
