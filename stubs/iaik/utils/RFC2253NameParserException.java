/* Stand-in for the outside toolkit: checked exception for names that cannot be rendered/parsed as RFC 2253 text. */
package iaik.utils;

/**
 * Thrown when a distinguished name cannot be converted to or from RFC 2253 text.
 */
public class RFC2253NameParserException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates the exception with a message. */
  public RFC2253NameParserException(String msg) {
    super(msg);
  }
}
