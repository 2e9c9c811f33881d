package iaik.pki.config.plain;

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
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.pki.store.certstore.ldap.LDAPCertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveParameter;
import iaik.pki.store.revocation.archive.ArchiveTypes;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Creates PKIConfiguration objects from pki.cfg files.
 */
public class PlainConfigLoader extends AbstractPlainLoader implements ConfigLoader {

  
  /**
   * The Log instance for this class
   */
  protected static Log log_ = LogFactory.getLog("pki"); 
  
  
  /**
   * Get the type of configuration files supported by this loader.
   */
  public String getType() {
    // ConfigurationFactory registers this loader under this key.
    return ConfigTypes.PLAIN;
  }
  
  
  /**
   * Method to read a PKIConfiguration object from an input stream.
   *
   * @param tid the TransactionID to associate with log entries
   * @param is InputStream to read the configuration from
   * @return PKIConfiguration the generated PKIConfiguration object
   * @throws ParserException if the file can not be parsed
   */
  public PKIConfiguration getPKIConfiguration(TransactionId tid, InputStream is) throws ParserException {
    
    log_.debug(tid, "Reading Plain PKI configuration", null);

    PlainReader reader = new PlainReader(is);
    // Store parameters are collected by kind: LDAP, then directory, then database, then memory.
    // Order in the file is kept only within each kind.
    Vector certStoreParams = new Vector();
    //LDAP cert stores.
    Section[] ldapSections = reader.getSections("LDAPCertStore");
    log_.debug(tid, new StringBuffer("Number of LDAP certstores in plain config: ").append(ldapSections.length).toString(), null);
    for (int i=0; i<ldapSections.length; i++) {
      certStoreParams.addElement(readLDAPCertStoreParameter(ldapSections[i]));
    }
    //Directory cert stores.
    Section[] dirSections = reader.getSections("DirectoryCertStore");
    log_.debug(tid, new StringBuffer("Number of Directory certstores in plain config: ").append(dirSections.length).toString(), null);
    for (int i=0; i<dirSections.length; i++) {
      certStoreParams.addElement(readDirectoryCertStoreParameter(dirSections[i]));
    }
    //DataBase cert stores
    Section[] dbSections = reader.getSections("DataBaseCertStore");
    log_.debug(tid, new StringBuffer("Number of DataBase certstores in plain config: ").append(dbSections.length).toString(), null);
    for (int i=0; i<dbSections.length; i++) {
      // The same database parameter object serves as cert store parameters here and as the archive
      // parameter below.
      certStoreParams.addElement(readDataBaseParameter(tid, dbSections[i]));
    }    
    //Memory cert stores.
    Section[] memSections = reader.getSections("MemoryCertStore");
    log_.debug(tid, new StringBuffer("Number of Memory certstores in plain config: ").append(memSections.length).toString(), null);
    for (int i=0; i<memSections.length; i++) {
      String id = readString(memSections[i], "id", false);
      certStoreParams.addElement(new GenericCertStoreParameters(id, false, CertStoreTypes.MEMORY));
    }
    CertStoreParameters[] params = new CertStoreParameters[certStoreParams.size()];
    certStoreParams.copyInto(params);
    //create configuration object.
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(params);
    //read db archive parameters.
    Section archiveSection = reader.getSection("DataBaseArchive");
    if (archiveSection != null) {
      log_.debug(tid, "Found database archive in plain config file.", null);
      ArchiveParameter archiveParam = readDataBaseParameter(tid, archiveSection);
      config.setArchive(ArchiveTypes.DATABASE, archiveParam);
    }
    Section commonSection = reader.getSection("Common");
    if (commonSection != null) {
      // archiveAll is applied only when present, so leaving it out keeps the configuration's own
      // default. Calling readBoolean unguarded would turn a missing value into false.
      if (commonSection.getParameter("archiveAll") != null) {
        log_.debug(tid, new StringBuffer("Found archiveAll setting in plain config: ").append(readBoolean(commonSection, "archiveAll", true)).toString(), null);
        boolean archiveRevocationInfo = readBoolean(commonSection, "archiveAll", true);
        config.setDoArchiveAll(archiveRevocationInfo);
      }
      String chainingMode = readString(commonSection, "chainingMode", true);
      if (chainingMode != null) {
        log_.debug(tid, new StringBuffer("Found chainingmode setting in plain config: ").append(readString(commonSection, "chainingMode", true)).toString(), null);
        config.setChainingMode(chainingMode);  
      }
      // -1 means no timeout was given. Negative values are rejected by readInt; zero is passed on.
      int timeout = readInt(commonSection, "timeout", true, true);
      if (timeout != -1) {
        log_.debug(tid, new StringBuffer("Found timeout setting in plain config: ").append(timeout).toString(), null);
        config.setTimeout(timeout);
      }
    }
    //read ArchiveRevocationInfo
    Section[] revocationSections = reader.getSections("ArchiveRevocationSource");
    // Each type is checked against RevocationSourceTypes.ALL. One unknown type aborts the whole
    // load.
    for (int i=0; i<revocationSections.length; i++) {
      log_.debug(tid, new StringBuffer("ArchiveRevocationInfo in plain config: type=").append(readRevocationSourceType(revocationSections[i])).append("  uri=").append(readRevocationSourceURI(revocationSections[i])).toString(), null);
      config.setArchiveRevocationInfo(readRevocationSourceType(revocationSections[i]), readRevocationSourceURI(revocationSections[i]));      
    }
    Section dbdriver = reader.getSection("DBDriver");
    if (dbdriver != null) {
      Enumeration drivers = dbdriver.getParameters();
      while (drivers.hasMoreElements()) {
        // Only the values of the DBDriver section are used, as class names; the keys are ignored.
        String driver = dbdriver.getParameter((String)drivers.nextElement());
        try {
          log_.debug(tid, new StringBuffer("Loading DB driver: ").append(driver).toString(), null);
          // Loading the class initializes it; JDBC drivers usually register with DriverManager at
          // that point. A failure only warns, so one missing driver does not stop the load.
          Class.forName(driver);
        }
        catch (Exception e) {
          log_.warn(tid, new StringBuffer("Cannot load JDBC driver: ").append(driver).toString(), e);
        }
      }      
    }
    Section propSection = reader.getSection("Properties");
    if (propSection != null) {
      Enumeration props = propSection.getParameters();
      while (props.hasMoreElements()) {
        String key = (String)props.nextElement();
        String value = propSection.getParameter(key);
        log_.debug(tid, new StringBuffer("Found PKI property: ").append(key).append("=").append(value).toString(), null);
        // Properties are set globally on Configurator while parsing. This runs last, so a parse
        // error in any earlier section leaves them unset.
        Configurator.setPKIProperty(key, value);
      }
    }
    return config;
  }

  
  /**
   * Create a String representing the RevocationSource URI from a section of a plain config.
   *
   * @param section the section describing the RevocationSource
   * @return String the URI of the RevocationSource
   * @throws ParserException if the URI could not be read
   */
  private static String readRevocationSourceURI(Section section) throws ParserException {
    return readString(section, "uri", false);
  }


  /**
   * Create a String representing the RevocationSource type from a section of a plain config.
   *
   * @param section the section describing the RevocationSource
   * @return String the type of the RevocationSource
   * @throws ParserException if the type could not be read
   */
  private static String readRevocationSourceType(Section section) throws ParserException {
    // The type is required; leaving it out raises ParserException.
    String type = readString(section, "type", false);
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new ParserException(
        new StringBuffer("Type of revocation source is unknown: ").append(type).toString(),
        null,
        null);
    }
    return type;
  }
  
  
  /**
   * Create a LDAPCertStoreParameter from a section of a plain config.
   *
   * @param section the section describing the certestore parameters
   * @return LDAPCertStoreParameters the certstore parameters read from the section
   * @throws ParserException if the parameters can't be read for any reason (missing values, wrong values ...)
   */
  private static LDAPCertStoreParameters readLDAPCertStoreParameter(Section section) throws ParserException {
    String id = readString(section, "id", false);
    String host = readString(section, "host", false);
    String baseDN = readString(section, "basedn", false);
    // The port is optional and defaults to 389, the standard LDAP port. A negative port is
    // rejected.
    int port = readInt(section, "port", true, true);
    if (port == -1) {
      port = 389;
    }
    // readonly is required; a missing value fails instead of defaulting to false.
    boolean isReadOnly = readBoolean(section, "readonly", false);
    return new DefaultLDAPCertStoreParameters(id, host, port, baseDN, isReadOnly);
  }

  
  /**
   * Create a DirectoryCertStoreParameter from a section of a plain config.
   *
   * @param section the section describing the certestore parameters
   * @return DirectoryStoreParameters the certstore parameters read from the section
   * @throws ParserException if the parameters can't be read for any reason (missing values, wrong values ...)
   */
  private static DirectoryCertStoreParameters readDirectoryCertStoreParameter(Section section) throws ParserException {
    String id = readString(section, "id", false);
    String rootDir = readString(section, "rootdir", false);
    // Both flags are required; a missing one raises ParserException.
    boolean createNew = readBoolean(section, "createnew", false);
    boolean isReadOnly = readBoolean(section, "readonly", false);
    return new DefaultDirectoryCertStoreParameters(id, rootDir, createNew, isReadOnly);
  }

  
  /**
   * Create a DefaultDataBaseParameters instance from a section of a plain config.
   * If a complete jdbc url is given in the section this will be used. Otherwise a jdbc url
   * will be constructed from the prarameters given in the section.
   *
   * @param tid the TransactionID to associate with log entries
   * @param section the section describing the database parameters
   * @return DefaultDataBaseParameters the certstore parameters read from the section
   * @throws ParserException if the parameters can't be read for any reason (missing values, wrong values ...)
   */
  private static DefaultDataBaseParameters readDataBaseParameter(TransactionId tid, Section section) throws ParserException {
    String id = readString(section, "id", false);
    boolean isReadOnly = readBoolean(section, "readonly", false);
    //first try to read complete jdbc url.
    String url = readString(section, "jdbcurl", true);
    // A full jdbcurl takes precedence. The separate connection fields are then neither read nor
    // checked.
    if (url != null) {
      DefaultDataBaseParameters params = new DefaultDataBaseParameters(id, url, isReadOnly);
      log_.debug(tid, new StringBuffer("Read database parameters: ").append(params.getJDBCUrl()).toString(), null);
      return params;
    }
    //if no jdbc url found try to create one from params.
    String dbtype = readString(section, "dbtype", false);
    String host = readString(section, "host", false);
    // Without jdbcurl, every connection field is required and the port must not be negative.
    int port = readInt(section, "port", false, true);
    String database = readString(section, "database", false);
    String user = readString(section, "user", false);
    String password = readString(section, "password", false);
    DefaultDataBaseParameters params = new DefaultDataBaseParameters(id, dbtype, host, port, database, user, password, isReadOnly);
    log_.debug(tid, new StringBuffer("Read database parameters: ").append(params.getJDBCUrl()).toString(), null);
    return params;
  }
  
}
