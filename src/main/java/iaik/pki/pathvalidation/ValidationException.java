/*
 * Checked exception of path validation: a validator that is not (or doubly) configured, a bad
 * chain or chaining mode, a failed status check. It adds nothing to PKIException.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIException;

/**
 * Thrown by validators, extension handlers and the validation factory.
 */
public class ValidationException extends PKIException {

  /**
   * @param reason
   *          the error message
   * @param nested
   *          the wrapped cause, may be null
   * @param errorCode
   *          unique identifier of the error location
   */
  public ValidationException(String reason, Throwable nested, String errorCode) {
    super(reason, nested, errorCode);
  }

}
