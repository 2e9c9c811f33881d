/*
 * Checked exception of the certificate status checking. It adds nothing to PKIException.
 */
package iaik.pki.revocation;

import iaik.pki.PKIException;

/**
 * Thrown by the certificate status checkers and their factory.
 */
public class StatusCheckingException extends PKIException {

  /**
   * @param reason
   *          the error message
   * @param nested
   *          the wrapped cause, may be null
   * @param errorCode
   *          unique identifier of the error location
   */
  public StatusCheckingException(String reason, Throwable nested, String errorCode) {
    super(reason, nested, errorCode);
  }

}
