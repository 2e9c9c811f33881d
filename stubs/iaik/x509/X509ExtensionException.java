/* Stand-in for the outside toolkit: checked exception for extension handling errors. */
package iaik.x509;

/**
 * Thrown when an extension cannot be handled.
 */
public class X509ExtensionException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates the exception with a message. */
  public X509ExtensionException(String msg) {
    super(msg);
  }

  /** Creates the exception with a message and cause. */
  public X509ExtensionException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
