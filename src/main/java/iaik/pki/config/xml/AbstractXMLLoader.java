/*
 * Parses an input stream into a namespace-aware DOM, optionally validating it against W3C XML
 * Schema through an external schema-location string. Also converts attribute text into boolean,
 * long and int values for subclass loaders. Parse and number-conversion failures are rethrown as a
 * ParserException with a distinct code string.
 */
package iaik.pki.config.xml;

import iaik.pki.config.ParserException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** 
 * This class implements common methods that are used throughout the
 * IAIK-PKI implementation to parse xml data.
 * 
 */
abstract class AbstractXMLLoader {

  protected final static String PKI_NS =
      "http://www.iaik.tugraz.at/namespace/pki/20041109#";
     
  protected final static String JAXP_SCHEMA_LANGUAGE =
      "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  
  protected final static String W3C_XML_SCHEMA =
      "http://www.w3.org/2001/XMLSchema";

  private final static String EXTERNAL_SCHEMA_LOCATION_PROPERTY =
      "http://apache.org/xml/properties/schema/external-schemaLocation";
  
  protected Document readDocument(
    final InputStream is, 
    final String schemaNameSpaceLocation)
    throws ParserException
  {
    DocumentBuilderFactory factory = 
        DocumentBuilderFactory.newInstance();
      
    // Validation is on only when a schema location is given; with null the input is only parsed,
    // not checked against a schema.
    if (schemaNameSpaceLocation != null) {
      factory.setValidating(true);
    }

    factory.setNamespaceAware(true);
      
    try {
      // do not resolve external entities
      factory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      // Entity references stay as reference nodes in the DOM instead of being replaced by their
      // text.
      factory.setExpandEntityReferences(false);

      if (schemaNameSpaceLocation != null) {
        factory.setAttribute(JAXP_SCHEMA_LANGUAGE,
            W3C_XML_SCHEMA);
        
        // The value is a space-separated namespace/location pair, such as PKI_NS, a space and a
        // schema URL, so the document need not name its schema itself.
        factory.setAttribute(
            EXTERNAL_SCHEMA_LOCATION_PROPERTY,
            schemaNameSpaceLocation);
      }
      
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new PKIErrorHandler());
      
      return builder.parse(is);

    } catch (Exception e) {
      // Any failure lands here, including a factory that rejects one of the features above.
      throw new ParserException(e.getMessage(), e, 
          "AbstractXMLLoader:0");
    }
  }

  /**
   * Yields true only for "true" in any letter case; null, empty or other text such as "yes" gives
   * false rather than an exception.
   */
  protected boolean readBoolean(final String boolString) {
    return new Boolean(boolString).booleanValue();
  }

  protected long readLong(
    final String longString)
    throws ParserException
  {
    try {
      return (new Long(longString)).longValue();
    } catch (NumberFormatException e) {
      throw new ParserException("Error while converting to long value.",
                                 e, "AbstractXMLLoader:1");
    }
  }

  protected int readInt(
    final String paramName,
    final String intString,
    boolean mustBePositive)
    throws ParserException
  {
    try {
    	int ret = (new Integer(intString)).intValue();
    	// Zero passes the check, and this ParserException is not caught by the
    	// NumberFormatException handler below.
    	if (mustBePositive && ret < 0) {
    		throw new ParserException("Parameter \"" + paramName + "\" must not be negative.",
    				null, "AbstractXMLLoader:2");
    	}
      return ret;
    } catch (NumberFormatException e) {
      throw new ParserException("Error while converting to int value.",
                                 e, "AbstractXMLLoader:3");
    }
  }

  protected int readInt(
    final String intString,
    final int defaultValue)
    throws ParserException
  {
    try {
      // Only null selects the default, so readInt(null, 389) gives 389, while text such as "abc"
      // raises a ParserException.
      return (intString == null) ?
        defaultValue :
        (new Integer(intString)).intValue();
    } catch (NumberFormatException e) {
      throw new ParserException("Error while converting to int value.",
                                 e, "AbstractXMLLoader:4");
    }
  }
   
}
