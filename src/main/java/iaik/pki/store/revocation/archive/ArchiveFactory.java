/*
 * Chooses and caches the revocation archive the rest of the code works with, as a single shared
 * instance. configure checks that the configuration asks for the database type with database
 * parameters, then either reuses the archive already built for the same JDBC URL or builds a new
 * one whose class follows the database type parsed from that URL. getArchive hands out whichever
 * archive was configured or registered last, so configure or registerJDBCHandler must run before
 * it.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.archive.db.DBArchiveException;
import iaik.pki.store.revocation.archive.db.DataBaseArchive;
import iaik.pki.store.revocation.archive.db.DataBaseArchiveParameter;
import iaik.pki.store.revocation.archive.db.MySQLDBArchive;
import iaik.pki.store.revocation.archive.db.PostgreSQLDBArchive;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;
import java.util.Map;

public class ArchiveFactory {
  protected static Log log_ = LogFactory.getLog("pki");

  /** singleton instance */
  protected static volatile ArchiveFactory instance_;

  /**
   * Keyed by JDBC URL, so configuring the same URL twice reuses one archive and its connection
   * instead of opening a second.
   */
  protected Map /*<String, Archive>*/archives_ = new Hashtable();

  /**
   * Last archive set by configure or registerJDBCHandler; getArchive throws while it is still
   * null.
   */
  protected Archive currentArchive_ = null;

  static final protected String[] IMPLEMENTED_DB_TYPES = new String[] { "MYSQL", "POSTGRESQL" };

  protected ArchiveFactory() {
    super();
  }

  /**
   * Overrides any archive cached for this URL and makes the given one current, so later configure
   * calls with the same URL return it.
   */
  public synchronized void registerJDBCHandler(String jdbcURL, DataBaseArchive dbArchive) {
    if (jdbcURL == null) {
      throw new NullPointerException("Argument \"jdbcURL\" must not be null.");
    }

    currentArchive_ = dbArchive;
    archives_.put(jdbcURL, dbArchive);
  }

  /**
   * Returns the currently configured archive.
   * 
   * @throws ArchiveException
   */
  public synchronized Archive getArchive() throws ArchiveException {
    if (currentArchive_ == null) {
      throw new ArchiveException("Archive not yet configured", null, getClass().getName() + ":1");
    }

    return currentArchive_;
  }

  /**
   * Returns the singleton instance.
   * 
   * @return the singleton instance
   */
  public static ArchiveFactory getInstance() {
    // Double-checked creation: the volatile field lets the unsynchronized first check see a fully
    // built instance, and the lock keeps two threads from each creating one.
    if (instance_ == null) {
      synchronized (ArchiveFactory.class) {
        if (instance_ == null) {
          instance_ = new ArchiveFactory();
        }
      }
    }

    return instance_;
  }

  /**
   * Configures this archive factory.
   * 
   * @param config
   * @param tid 
   * @throws ArchiveException
   */
  public synchronized void configure(ArchiveConfiguration config, TransactionId tid) throws ArchiveException {
    if (config == null) {
      throw new NullPointerException("Configuration must not be null");
    }

    if (!ArchiveTypes.DATABASE.equals(config.getType())) {
      throw new ArchiveException("Archive type " + config.getType() + " not supported", null,
          "iaik.pki.store.revocation.archive.ArchiveFactory:1");
    }

    if (!(config.getArchiveParameters() instanceof DataBaseArchiveParameter)) {
      throw new ArchiveException("Illegal Archive Parameter Type", null,
          "iaik.pki.store.revocation.archive.ArchiveFactory:0");
    }

    DataBaseArchiveParameter db = (DataBaseArchiveParameter) config.getArchiveParameters();
    String jdbcUrl = db.getJDBCUrl();
    if (jdbcUrl == null) {
      throw new NullPointerException("jdbc archive url must not be null");
    }
    
    // A cache hit only switches the current archive; no connection is opened here.
    Archive arc = (Archive) archives_.get(jdbcUrl);
    if (arc != null) {
      currentArchive_ = arc;
      return;
    }
    
    // Errors from building the archive propagate before the put, so a failed URL is not cached.
    currentArchive_ = getDBArchive(db, tid);
    archives_.put(jdbcUrl, currentArchive_);
  }

  protected Archive getDBArchive(ArchiveParameter params, TransactionId tid) throws DBArchiveException {
    DataBaseArchiveParameter dbParams = (DataBaseArchiveParameter) params;
    String dbType = DBTypeParser.parseJDBCUrl(dbParams.getJDBCUrl());

    // The match ignores case, so a parsed type of "MySQL" or "mysql" both select the MySQL
    // archive.
    if (dbType.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[0])) {
      log_.info(tid, "Found mysql database url", null);
      return new MySQLDBArchive(dbParams,tid);
    } else if (dbType.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[1])) {
      log_.info(tid, "Found postgresql database url", null);
      return new PostgreSQLDBArchive(dbParams,tid);
    } else {
      // The generic archive passes false for table creation, so its table must already exist.
      log_.warn(tid, "Unsupported database type: " + dbType
          + " make sure the required tables already exist", null);
      return new DataBaseArchive(dbParams,tid);
    }
  }
}
