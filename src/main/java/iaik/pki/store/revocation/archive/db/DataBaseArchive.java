/*
 * Stores CRLs in one JDBC table keyed by distribution point URI and CRL date, and reads them back
 * by date range. One connection and a set of prepared statements are held per instance; initialize
 * opens them lazily and each public method first reopens them when isConnected says the connection
 * is gone. Any SQL failure inside a query closes and drops the connection, so the next call
 * rebuilds everything. Subclasses supply table creation through createTables, which runs only when
 * the createTables flag is set. Public data methods are synchronized because they share the
 * connection and the statements' parameters.
 */
package iaik.pki.store.revocation.archive.db;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveException;
import iaik.pki.store.revocation.archive.ArchiveTypes;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DataBaseArchive implements Archive {
  protected static final String PROPERTIES = "iaik/pki/store/revocation/archive/db/DataBaseArchive.properties";

  protected static final String CRL_TABLE = "crl_table";

  protected static final String CRL_URI_COLUMN = "uri";

  protected static final String CRL_URI_HASH_COLUMN = "uri_hash";

  protected static final String CRL_DATE_COLUMN = "crl_date";

  protected static final String CRL_CRL_COLUMN = "crl";

  /**
   * Only "crl" is accepted as a revocation type; every data method rejects other types with an
   * ArchiveException.
   */
  protected static final Set SUPPORTED_TYPES = new HashSet(Arrays
      .asList(new String[] { "crl"}));

  /** the logger for writing messages. */
  protected static Log log_ = LogFactory.getLog("pki");

  protected DataBaseArchiveParameter params_;

  protected Connection dbConnection_;

  /**
   * Prepared once per connection in initialize and reused by all calls, so they are only valid
   * while dbConnection_ is open.
   */
  protected PreparedStatement addDistributionPoint_, begin_,
      commit_, createCRLTable_, createCRLURITable_, deleteOldCRLs_,
      getCRL_, getDistributionPoints_, insertCRLURITable_,
      isAlreadyInDB_, rollback_;

  /**
   * Decides whether initialize calls createTables; the public constructor leaves it false.
   */
  protected boolean createTables_ = false;

  public DataBaseArchive(DataBaseArchiveParameter params, TransactionId tid) throws DBArchiveException {
    this.createTables_ = false;

    if (params == null) {
      throw new NullPointerException("Parameters mustn't be null");
    }

    this.params_ = params;
    try {
      initialize(tid);
    } catch (DBArchiveException e) {
      // the connection is set up again on the next access
    }
  }

  protected DataBaseArchive(DataBaseArchiveParameter params, boolean createTables, TransactionId tid)
      throws DBArchiveException {
    if (params == null) {
      throw new NullPointerException("Parameters mustn't be null");
    }

    this.createTables_ = createTables;
    this.params_ = params;
    try {
      initialize(tid);
    } catch (DBArchiveException e) {
      // the connection is set up again on the next access
    }
  }

  /**
   * True only for a non-null connection that reports itself open; a failing isClosed check also
   * drops the connection so initialize opens a fresh one.
   */
  protected boolean isConnected() {
    boolean isConn = false;

    if (dbConnection_ != null) {
      try {
        isConn = !dbConnection_.isClosed();
      } catch (SQLException e) {
        dbConnection_ = null;
        return false;
      }
    } else {
      return false;
    }
    return isConn;
  }

  /**
   * Opens the database connection if needed and prepares the statements.
   */
  protected void initialize(TransactionId tid) throws DBArchiveException {
    try {
      try {
        if (dbConnection_ == null) {
          dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
        } else {
          try {
            if (dbConnection_.isClosed()) {
              dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
            } else {
              return;
            }
          } catch (SQLException s) {
            // A connection whose state cannot be read is treated as closed and replaced.
            dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
          }
        }
      } catch (Exception ex) {
        log_.debug(tid, "Error while initializing database archive.", ex);
        // Dropping the reference makes later calls retry the connection rather than use a broken
        // one.
        dbConnection_ = null;
        throw new DBArchiveException("Error while initializing database archive.", ex, getClass()
            .getName()
            + ":5");
      }

      StringBuffer sb;
      // Tables are created before statements are prepared, since preparing may fail on some
      // drivers if the table does not exist yet.
      if (createTables_) {
        createTables(dbConnection_);
      }

      begin_ = dbConnection_.prepareStatement("BEGIN;");
      sb = new StringBuffer("SELECT ").append(CRL_URI_COLUMN);
      sb.append(" FROM ").append(CRL_TABLE);
      getDistributionPoints_ = dbConnection_.prepareStatement(sb.toString());

      // The insert has no column list, so the table's columns must be in the order uri, uri_hash,
      // date, crl, matching the four parameters set in add.
      sb = new StringBuffer("INSERT INTO ").append(CRL_TABLE).append(" VALUES ( ? , ? , ? , ? ) ");
      addDistributionPoint_ = dbConnection_.prepareStatement(sb.toString());

      // Finds a row with exactly this URI and date; add uses it to skip duplicates.
      sb = new StringBuffer("SELECT ").append(CRL_URI_COLUMN).append(" FROM ").append(CRL_TABLE)
          .append(" WHERE ").append(CRL_URI_COLUMN).append("= ? ").append("AND ")
          .append(CRL_DATE_COLUMN).append("= ? ");

      isAlreadyInDB_ = dbConnection_.prepareStatement(sb.toString());

      // Selects CRLs of one URI dated within [notBefore, concernedDate], newest first, so the
      // first row is the latest CRL in that window.
      sb = new StringBuffer("SELECT ").append(CRL_CRL_COLUMN);
      sb.append(" FROM ").append(CRL_TABLE).append(" WHERE ").append(CRL_URI_COLUMN).append("= ? ");
      sb.append("AND ").append(CRL_DATE_COLUMN).append(">= ? ").append("AND ").append(
          CRL_DATE_COLUMN).append("<= ? ").append("ORDER BY ").append(CRL_DATE_COLUMN).append(
          " DESC");

      getCRL_ = dbConnection_.prepareStatement(sb.toString());

      sb = new StringBuffer("DELETE FROM ").append(CRL_TABLE).append(" WHERE ").append(
          CRL_DATE_COLUMN).append("< ?");
      deleteOldCRLs_ = dbConnection_.prepareStatement(sb.toString());
    } catch (SQLException e) {
      log_.error(tid, "Cannot set up database connection", e);
      // Closing here discards any statements prepared before the failure, so a half-prepared set
      // is never used.
      disconnect();
      throw new DBArchiveException("Cannot set up database connection", e, getClass().getName()
          + ":11");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.revocation.archive.Archive#getArchiveType()
   */
  public String getArchiveType() {
    return ArchiveTypes.DATABASE;
  }

  /**
   * Reads every stored URI; a URI with several CRL dates is returned once because the result is a
   * set. A null type throws NullPointerException.
   */
  public synchronized Set getDistributionPoints(String type, TransactionId transactionId) throws ArchiveException {
    if (!isConnected())
      initialize(transactionId);

    if (type.equals("crl")) {
      try {
        log_.debug(transactionId, getDistributionPoints_.toString(), null);
        ResultSet rs = getDistributionPoints_.executeQuery();
        HashSet ret = new HashSet();
        while (rs.next()) {
          ret.add(rs.getString(CRL_URI_COLUMN));
        }

        return ret;
      } catch (SQLException e) {
        disconnect();
        throw new ArchiveException("Error while executing Get-DistributionPoints-Query", e,
            getClass().getName() + ":1");
      }
    } else {
      throw new ArchiveException("Unknown Revocation Source type.", null, getClass().getName()
          + ":0");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.revocation.archive.Archive#getSupportedRevocationTypes()
   */
  public Set getSupportedRevocationTypes() {
    return SUPPORTED_TYPES;
  }

  public synchronized void add(String type, String distributionPoint, byte[] revocationData,
      Date time, Collection /* <String> */supplementalData, TransactionId transactionId) throws ArchiveException {

    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }

    if (distributionPoint == null) {
      throw new NullPointerException("Argument \"distributionPoint\" must not be null.");
    }

    if (time == null) {
      throw new NullPointerException("Time must not be null");
    }

    if (!isConnected())
      initialize(transactionId);

    // The existence check and the insert run as two separate statements without a transaction.
    if (type.equals("crl")) {
      try {
        isAlreadyInDB_.setString(1, distributionPoint);
        isAlreadyInDB_.setTimestamp(2, new Timestamp(time.getTime()));
        ResultSet rs = isAlreadyInDB_.executeQuery();

        // A CRL with the same URI and date is already stored, so the call returns without touching
        // the table; this mirrors the (hash, date) primary key the subclasses create.
        if (rs.next()) {
          log_.debug(transactionId, new StringBuffer("Record (").append(distributionPoint).append(
              ", ").append(time).append(") already in DB").toString(), null);
          return; // already in DataBase
        } else {
          addDistributionPoint_.setString(1, distributionPoint);
          addDistributionPoint_.setString(2, hashURI(distributionPoint));
          addDistributionPoint_.setTimestamp(3, new Timestamp(time.getTime()));

          ByteArrayInputStream inStream = new ByteArrayInputStream(revocationData);
          // For a fresh ByteArrayInputStream available() is the full array length, so the whole
          // CRL is written.
          addDistributionPoint_.setBinaryStream(4, inStream, inStream.available());

          log_.debug(transactionId, addDistributionPoint_.toString(), null);
          addDistributionPoint_.execute();
        }
      } catch (SQLException e) {
        disconnect();
        throw new ArchiveException("Error while executing Add-Distribution-Point Query", e,
            getClass().getName() + ":2");
      } catch (NoSuchAlgorithmException e) {
        throw new ArchiveException("Error while executing Add-Distribution-Point Query", e,
            getClass().getName() + ":2");
      }
    } else {
      throw new ArchiveException("Unknown Revocation Source Type", null, getClass().getName()
          + ":3");
    }

  }

  public synchronized void deleteOldArchiveEntries(String type, Date olderThan, TransactionId transactionId)
      throws ArchiveException {
    if (!isConnected())
      initialize(transactionId);

    if (type.equals("crl")) {
      try {
        // Rows strictly older than olderThan are deleted for all URIs; a CRL dated exactly at
        // olderThan is kept.
        deleteOldCRLs_.setTimestamp(1, new Timestamp(olderThan.getTime()));

        log_.debug(transactionId, deleteOldCRLs_.toString(), null);
        deleteOldCRLs_.execute();

      } catch (SQLException e) {
        disconnect();
        throw new ArchiveException("Error while executing Delete-Old-DistributionPoints-Query", e,
            getClass().getName() + ":1");
      }
    } else {
      throw new ArchiveException("Unknown Revocation Source type.", null, getClass().getName()
          + ":0");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.revocation.archive.Archive#get(java.lang.String, java.lang.String,
   * java.util.Date, java.util.Date, iaik.logging.TransactionId)
   */
  public synchronized InputStream get(String type, String distributionPoint, Date concernedDate,
      Date notBefore, TransactionId transactionId) throws ArchiveException {
    // Returns the newest CRL for the URI whose date lies between notBefore and concernedDate, both
    // inclusive, or null when none does. For CRLs dated the 1st, 10th and 20th, notBefore on the
    // 5th and concernedDate on the 15th, the 10th is returned.
    if (!isConnected())
      initialize(transactionId);

    if (type.equals("crl")) {
      try {
        getCRL_.setString(1, distributionPoint);
        getCRL_.setTimestamp(2, new Timestamp(notBefore.getTime()));
        getCRL_.setTimestamp(3, new Timestamp(concernedDate.getTime()));

        log_.debug(transactionId, getCRL_, null);
        ResultSet rs = getCRL_.executeQuery();

        if (rs.next()) {
          // The stream is read from the open result set, so it should be consumed before the next
          // call reuses getCRL_.
          return rs.getBinaryStream(CRL_CRL_COLUMN);
        } else {
          return null;
        }
      } catch (SQLException e) {
        disconnect();
        throw new ArchiveException("Error while executing Get-DistributionPoints-Query", e,
            getClass().getName() + ":1");
      }
    } else {
      throw new ArchiveException("Unknown Revocation Source type.", null, getClass().getName()
          + ":0");
    }
  }

  /**
   * Closes the connection, and with it its statements, and drops it, so that the next call opens
   * a new one.
   */
  protected void disconnect() {
    try {
      if (dbConnection_ != null) {
        dbConnection_.close();
      }
    } catch (SQLException e) {
      // the connection is dropped all the same
    }
    dbConnection_ = null;
  }

  /**
   * Called by initialize with the fresh connection; subclasses create the CRL table there, and any
   * SQLException they throw makes initialize fail.
   */
  protected void createTables(Connection con) throws SQLException {
    // do nothing, this method must be overriden to reflect the database type
  }

  /**
   * Digests the URI's bytes with SHA-1 (20 bytes) and turns the digest into the string stored in
   * uri_hash, which the subclasses declare as CHAR(40).
   */
  protected String hashURI(String uri) throws NoSuchAlgorithmException {
    MessageDigest sha1 = MessageDigest.getInstance("SHA1");

    return Util.toString(sha1.digest(uri.getBytes()), "");
  }
}
