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

  /** Status: the signature (or key identifier) check with this issuer failed. */
  public static final int INVALID = -1;

  /** Status: no check has been made with this issuer. */
  public static final int NOT_CHECKED = 0;

  /** Status: the signature check with this issuer succeeded. */
  public static final int VERIFIED = 2;

  /**
   * Returns the status of the last check made with this issuer.
   *
   * @return {@link #INVALID}, {@link #VERIFIED} or {@link #NOT_CHECKED}
   */
  public int getStatus();

  /**
   * Records the status of a check made with this issuer.
   *
   * @param status {@link #INVALID}, {@link #VERIFIED} or {@link #NOT_CHECKED}
   */
  public void setStatus(int status);
}
