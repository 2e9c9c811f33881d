/*
 * Turns an XML configuration stream into a DefaultPKIConfiguration. It first finds a schema
 * location, taken from a system property or else a classpath resource, then parses and validates
 * the stream against it. XPath expressions built from the root element's prefix then read the cert
 * stores, which are passed to the constructor, followed by the database archive and the optional
 * Common settings. Listed JDBC drivers are loaded, Property pairs are pushed into the global
 * Configurator, and archive revocation sources are added. Any exception after parsing, including
 * ParserExceptions from the helpers, is wrapped in one ParserException.
 */
package iaik.pki.config.xml;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIConfiguration;
import iaik.pki.config.ConfigLoader;
import iaik.pki.config.ConfigTypes;
import iaik.pki.config.ParserException;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveTypes;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This class is used to read out an XML-Configuration into a
 * {@link PKIConfiguration}.
 * It implements interface {@link iaik.pki.config.ConfigLoader}.
 * 
 */
public class XMLConfigLoader
  extends AbstractXMLLoader
  implements ConfigLoader
{
  
  /**
   * Classpath resource name used when the pki.schemaLocation system property is not set.
   */
  public final static String PKI_SCHEMA =
   "iaik/pki/schemas/IAIK-PKI-1.0.xsd";
  
  protected static Log log_ = LogFactory.getLog("pki");
  
  public XMLConfigLoader() {
    super();
  }
 
  public String getType() {
    return ConfigTypes.XML;
  }
  
  public PKIConfiguration getPKIConfiguration(
    final TransactionId tid,
    final InputStream is) 
    throws ParserException
  {
    
    // The system property takes precedence, and the classpath is only searched when it is absent.
    String schemaLocation = System.getProperty("pki.schemaLocation");
    if (schemaLocation != null) {
      log_.debug(tid, "Ok, PKI schemaLocation found in System properties.", null);
    }
    if (schemaLocation == null) {
      
      ClassLoader cl = XMLConfigLoader.class.getClassLoader();
      URL schemaUrl = cl.getResource(PKI_SCHEMA);
      // toExternalForm gives a URL string, such as a file: or jar: URL pointing at the bundled
      // schema, which the parser can load.
      schemaLocation = (schemaUrl != null) ? schemaUrl.toExternalForm() : null;
      if (schemaLocation != null) {
        log_.debug(tid, "Ok, PKI schemaLocation found in resources.", null);
      }
      
    }
    
    if (schemaLocation == null) {
      throw new ParserException(
        "PKI Configuration Schemalocation not defined. Define first system parameter " +
           "\"pki.schemaLocation\" using System.setProperty(String, String) or via -D option " +
           "of the VM.", null, "XMLProfileLoader:3");
    }
    
    // Passing a non-null location makes readDocument validate against the PKI schema for the
    // PKI_NS namespace.
    Document doc = readDocument(
      is, PKI_NS + " " + schemaLocation);
    
    
    try {

      log_.debug(tid, "Reading out XML configuration", null);
      
      // The prefix bound on the root element is reused in every XPath; with prefix "pki" the
      // Common path becomes "/pki:PKIConfiguration/pki:Common/".
      String prefix = doc.getDocumentElement().getPrefix();
      prefix = (prefix == null) ? "" : prefix;
      
      String root = "/" + prefix + ":PKIConfiguration/";
      
      String common = root + prefix + ":Common/";
      
      log_.debug(tid, "Reading out certstore parameters", null);
      
      // Cert stores are read before anything else because DefaultPKIConfiguration takes them as
      // its constructor argument.
      DefaultPKIConfiguration config = new DefaultPKIConfiguration(
          readCertStores(tid, doc));

      setArchive(tid, doc, config);

      // DoArchiveAll, ChainingMode and Timeout are each optional, and when one is missing the
      // configuration keeps whatever value it already had.
      Node doArchiveAllNode = XPathAPI.selectSingleNode(
        doc, common + prefix + ":DoArchiveAll/@value");
      
			if (doArchiveAllNode != null) {
				// Parsed with readBoolean, so "TRUE" gives true and "yes" gives false.
				boolean doArchiveAll =
					readBoolean(doArchiveAllNode.getNodeValue());
	
				log_.debug(tid, "Found doArchiveAll setting in XML config "
							+ "with value: " + doArchiveAll, null);
	
				config.setDoArchiveAll(doArchiveAll);
			}

      Node chainingNode = XPathAPI.selectSingleNode(
        doc, common + prefix + ":ChainingMode/@value");
      
      if (chainingNode != null) {
        // The chaining mode string is passed on unchecked.
        String chaining = chainingNode.getNodeValue();
        
        log_.debug(tid, "Found chaining mode setting in XML config "
                        + "with value: " + chaining, null);
        
        config.setChainingMode(chaining);
      }

			Node timeoutNode =
				XPathAPI.selectSingleNode(doc, common + prefix + ":Timeout/@value");

			if (timeoutNode != null) {
	      // A negative timeout raises a ParserException, which the catch below wraps again under
	      // code XMLConfigLoader:0.
	      int timeout = readInt("Timeout", timeoutNode.getNodeValue(), true);
	
	      log_.debug(tid, "Found timeout setting in XML config "
							+ "with value: " + timeout, null);
	
	      config.setTimeout(timeout);
			}
      
      // Read out all DB Drivers, Note they can be given more than once.
      NodeList dbdriverList = XPathAPI.selectNodeList(doc, common + prefix +
          ":DBDriver");
       
      for (int i = 0; i < dbdriverList.getLength(); i++) {
        Element driver = (Element)dbdriverList.item(i);
        try {
          log_.debug(tid, "Loading DB driver: " + driver.getAttribute("value"), null);
          // Class.forName runs the driver's static initializer, which is how JDBC drivers register
          // with DriverManager; a failing driver is only logged and the loop goes on.
          Class.forName(driver.getAttribute("value"));
        } catch (Exception e) {
          log_.warn(tid, "Cannot load JDBC driver: " + driver.getAttribute("value"), e);
        }
      }
      // Read out all PKI configuration properties
      NodeList propertyList = XPathAPI.selectNodeList(doc, common + prefix +
          ":Property");

      for (int i = 0; i < propertyList.getLength(); i++) {
        Element prop = (Element)propertyList.item(i);
        
        String key = prop.getAttribute("name");
        String value = prop.getAttribute("value");
        
        log_.debug(tid, "Setting PKI parameter: " + key + "=" + value, null);
        
        // Properties go into the global Configurator in document order, not into this
        // configuration object.
        Configurator.setPKIProperty(key, value);
        
      }
      
      // Archive revocation sources sit directly under the root element, not under Common.
      NodeList archiveSourceList = XPathAPI.selectNodeList(
          doc, root + prefix + ":ArchiveRevocationSource");
      
      for (int i = 0; i < archiveSourceList.getLength(); i++) {
        Element source = (Element)archiveSourceList.item(i);
        
        // Each source adds a type and URI pair to the configuration.
        config.setArchiveRevocationInfo(
          source.getAttribute("type"), source.getAttribute("uri"));
        
      }
      
      return config;

    } catch (Exception e) {
      // The original exception, such as a NullPointerException from a missing database component
      // element, stays reachable as the cause.
      throw new ParserException("Error while reading XML configuration.", e,
                                "XMLConfigLoader:0");
    }
 }
 
  /**
   * Collects the parameters of every cert store child of the root. The result lists LDAP stores
   * first, then Directory, Memory and DataBase stores, each group in document order. An empty
   * configuration yields an empty array.
   */
  private CertStoreParameters[] readCertStores(
      TransactionId tid,
      final Document doc)
      throws TransformerException, ParserException {
    
    String prefix = doc.getDocumentElement().getPrefix();
    prefix = (prefix == null) ? "" : prefix;
    
    String root = "/" + prefix + ":PKIConfiguration/";
    
    Vector encounteredCertStores = new Vector();

    /** Read LDAP certstores */
    NodeList ldapList = XPathAPI.selectNodeList(doc, root + prefix +
                                                ":LDAPCertStore");
    
    log_.debug(tid, "Number of LDAP certstores in XML configuration: " + ldapList.getLength(), null);
    
	  for (int i = 0; i < ldapList.getLength(); i++) {
	    Element certStore = (Element)ldapList.item(i);
      // The port falls back to 389 only when readInt receives null, and readonly is parsed with
      // readBoolean.
      encounteredCertStores.addElement(
          new DefaultLDAPCertStoreParameters(
            certStore.getAttribute("id"),
            certStore.getAttribute("host"),
            readInt(certStore.getAttribute("port"), 389),
            certStore.getAttribute("basedn"),
            readBoolean(certStore.getAttribute("readonly"))));
	    
    }

    /** Read Directory certstores */
    NodeList dirList = XPathAPI.selectNodeList(doc, root + prefix +
                                               ":DirectoryCertStore");
    
    log_.debug(tid, "Number of Directory certstores in XML configuration: " + dirList.getLength(), null);
    
	  for (int i = 0; i < dirList.getLength(); i++) {
	    Element dirStore = (Element)dirList.item(i);
      encounteredCertStores.addElement(
          new DefaultDirectoryCertStoreParameters(
            dirStore.getAttribute("id"),
            dirStore.getAttribute("rootdir"),
            readBoolean(dirStore.getAttribute("createnew")),
            readBoolean(dirStore.getAttribute("readonly"))));
      
    }

    /** Read Memory certstores */
    NodeList memoryList = XPathAPI.selectNodeList(doc, root + prefix +
    ":MemoryCertStore");

    log_.debug(tid, "Number of Memory certstores in XML configuration: " + memoryList.getLength(), null);

    for (int i = 0; i < memoryList.getLength(); i++) {
      Element certStore = (Element)memoryList.item(i);
      // Only the id attribute is read for memory stores, and the flag and the MEMORY type are
      // fixed.
      encounteredCertStores.addElement(
         new GenericCertStoreParameters(
           certStore.getAttribute("id"),
           false,
           CertStoreTypes.MEMORY));

    }

    /** Read database certstores */
    NodeList dbList = XPathAPI.selectNodeList(doc, root + prefix +
                                              ":DataBaseCertStore");
    
    log_.debug(tid, "Number of DataBase certstores in XML configuration: " + dbList.getLength(), null);
    
    for (int i = 0;  i < dbList.getLength(); i++) {
      Element dbStore = (Element)dbList.item(i);
      
      // The paths below are relative to dbStore, so each database store reads its own JDBC URL or
      // connection details.
      String dbCertStore = "./";
      
      Node jdbcurl =
        XPathAPI.selectSingleNode(dbStore, dbCertStore + prefix + ":JDBCUrl/@value");

      DefaultDataBaseParameters params = null;

      // A JDBCUrl element takes precedence, and the separate Host, Port and other elements are
      // ignored when it is present.
      if (jdbcurl != null) {
        
        params = new DefaultDataBaseParameters(
          dbStore.getAttribute("id"),
          jdbcurl.getNodeValue(),
          readBoolean(dbStore.getAttribute("readonly")));
      
      } else {
      
        // read out single components...
        String host =
          XPathAPI.selectSingleNode(
            dbStore,
            dbCertStore + prefix + ":Host/@value").getNodeValue();

        int port = readInt(
            XPathAPI.selectSingleNode(
                dbStore,
                dbCertStore + prefix + ":Port/@value").getNodeValue(),
                389);

        String dbtype =
          XPathAPI.selectSingleNode(
            dbStore,
            dbCertStore + prefix + ":DBType/@value").getNodeValue();

        String db =
          XPathAPI.selectSingleNode(
            dbStore,
            dbCertStore + prefix + ":DataBase/@value").getNodeValue();

        String user =
          XPathAPI.selectSingleNode(
            dbStore,
            dbCertStore + prefix + ":User/@value").getNodeValue();

        String pass =
          XPathAPI.selectSingleNode(
            dbStore,
            dbCertStore + prefix + ":Password/@value").getNodeValue();
        
        params =
          new DefaultDataBaseParameters(
              dbStore.getAttribute("id"), 
              dbtype, 
              host, 
              port, 
              db, 
              user, 
              pass,
              readBoolean(dbStore.getAttribute("readonly")));
      }
      
      encounteredCertStores.addElement(params);
      
    }
    
    log_.debug(tid, "Number of total found certstores in XML config: "
               + encounteredCertStores.size(), null);

    // copyInto fills an array sized exactly to the collected store count.
    CertStoreParameters[] ret =
      new CertStoreParameters[encounteredCertStores.size()];
    encounteredCertStores.copyInto(ret);
    
    return ret;
  }
  
  /**
   * Registers a database archive from the first DataBaseArchive element under the root and leaves
   * the configuration untouched when there is none. Unlike the cert store loop, the child paths
   * here are absolute from the document root.
   */
  private void setArchive(
      TransactionId tid,
      final Document doc,
      final DefaultPKIConfiguration config)
      throws TransformerException, ParserException {
    
    String prefix = doc.getDocumentElement().getPrefix();
    prefix = (prefix == null) ? "" : prefix;
    
    String root = "/" + prefix + ":PKIConfiguration/";
    
    Node dbArchive = XPathAPI.selectSingleNode(doc, root + prefix +
                                              ":DataBaseArchive");
    
	  if (dbArchive != null) {
      log_.debug(tid, "Found archive in XML configuration.",null);
      
	    Element archiveElement = (Element)dbArchive;
      
      String archivePath = root + prefix + ":DataBaseArchive/";
      
      Node jdbcurl =
        XPathAPI.selectSingleNode(doc, archivePath + prefix + ":JDBCUrl/@value");

      DefaultDataBaseParameters params = null;

      // As with the database cert stores, a JDBCUrl overrides the separate connection elements.
      if (jdbcurl != null) {
        
        params = new DefaultDataBaseParameters(
          archiveElement.getAttribute("id"),
          jdbcurl.getNodeValue(),
          readBoolean(archiveElement.getAttribute("readonly")));
      
      } else {
      
        // read out single components...
        String host =
          XPathAPI.selectSingleNode(
            doc,
            archivePath + prefix + ":Host/@value").getNodeValue();

        int port = readInt(
            XPathAPI.selectSingleNode(
                doc,
                archivePath + prefix + ":Port/@value").getNodeValue(),
                389);

        String dbtype =
          XPathAPI.selectSingleNode(
            doc,
            archivePath + prefix + ":DBType/@value").getNodeValue();

        String db =
          XPathAPI.selectSingleNode(
            doc,
            archivePath + prefix + ":DataBase/@value").getNodeValue();

        String user =
          XPathAPI.selectSingleNode(
            doc,
            archivePath + prefix + ":User/@value").getNodeValue();

        String pass =
          XPathAPI.selectSingleNode(
            doc,
            archivePath + prefix + ":Password/@value").getNodeValue();
        
        params =
          new DefaultDataBaseParameters(
              archiveElement.getAttribute("id"), 
              dbtype, 
              host, 
              port, 
              db, 
              user, 
              pass,
              readBoolean(archiveElement.getAttribute("readonly")));
      }
      
	    // The archive is registered under the DATABASE archive type.
	    config.setArchive(ArchiveTypes.DATABASE, params);
	  }
  }
}
