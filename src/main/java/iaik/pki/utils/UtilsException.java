/*
 * Checked exception of the utility classes, such as a cache that cannot be created.
 */
package iaik.pki.utils;

import iaik.pki.PKIException;

/**
 * Thrown by the utility classes.
 */
public class UtilsException extends PKIException {

  /**
   * @param reason the error message
   * @param nested the wrapped cause, may be null
   * @param errorCode unique identifier of the error location
   */
  public UtilsException (String reason, Throwable nested, String errorCode) {
    super (reason, nested, errorCode);
  }
}
