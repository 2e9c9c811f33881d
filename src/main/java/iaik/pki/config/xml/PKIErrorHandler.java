package iaik.pki.config.xml;

import org.apache.xml.utils.DefaultErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler installed by readDocument. Each callback forwards to the Xalan
 * DefaultErrorHandler, so the reporting and the decision whether to throw and end parsing are
 * those of the superclass.
 */
class PKIErrorHandler 
  extends DefaultErrorHandler
{

  /**
   * Receive notification of a recoverable error.
   * 
   * <p>
   * Delegates to the superclass.
   * </p>
   * 
   * @param parseException
   *          The error information encapsulated in a
   *          {@link org.xml.sax.SAXParseException}.
   */
  public void error(
    final SAXParseException parseException) 
    throws SAXException 
  {
    super.error(parseException);
  }

  /**
   * Report a fatal XML parsing error.
   * 
   * <p>
   * Delegates to the superclass.
   * </p>
   * 
   * @param parseException
   *          The error information encapsulated in a
   *          {@link org.xml.sax.SAXParseException}.
   */
  public void fatalError(
    final SAXParseException parseException) 
    throws SAXException
  {
    super.fatalError(parseException);
  }

  /**
   * Report a parsing warning.
   * 
   * <p>
   * Delegates to the superclass.
   * </p>
   * 
   * @param parseException
   *          The warning information encapsulated in a
   *          {@link org.xml.sax.SAXParseException}.
   */
  public void warning(
    final SAXParseException parseException) 
    throws SAXException
  {
    super.warning(parseException);
  }
 
}
