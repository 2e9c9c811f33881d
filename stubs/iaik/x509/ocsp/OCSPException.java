/* Stand-in for the outside toolkit: checked exception for OCSP processing errors. */
package iaik.x509.ocsp;

/**
 * Thrown when OCSP data cannot be processed or does not contain what was asked for.
 */
public class OCSPException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates the exception with a message. */
  public OCSPException(String msg) {
    super(msg);
  }

  /** Creates the exception with a message and cause. */
  public OCSPException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
