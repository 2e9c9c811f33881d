/* Stand-in for the outside toolkit: checked exception for extensions whose value cannot be decoded. */
package iaik.x509;

/**
 * Thrown when an extension value cannot be decoded.
 */
public class X509ExtensionInitException extends X509ExtensionException {

  private static final long serialVersionUID = 1L;

  /** Creates the exception with a message. */
  public X509ExtensionInitException(String msg) {
    super(msg);
  }

  /** Creates the exception with a message and cause. */
  public X509ExtensionInitException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
