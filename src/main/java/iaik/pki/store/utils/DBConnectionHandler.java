/*
 * Keeps the JDBC connection of a database-backed store: it connects with the JDBC URL alone (the
 * credentials are in the URL) and reconnects when the connection has been lost. A failed connect
 * is logged and leaves the connection null instead of throwing, so callers test for null.
 */
package iaik.pki.store.utils;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection helper for database-backed stores.
 */
public class DBConnectionHandler {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The JDBC URL including the credentials. */
  protected String jdbcUrl_;

  /** The current connection, or null if not connected. */
  protected Connection dbConnection_;

  /**
   * Constructor; does not connect yet.
   *
   * @param jdbcUrl the JDBC URL including the credentials; must not be null
   * @param tid the transaction id for logging
   */
  public DBConnectionHandler(String jdbcUrl, TransactionId tid) {
    if (jdbcUrl == null) {
      throw new NullPointerException("JDBC URL must not be null.");
    }
    jdbcUrl_ = jdbcUrl;
  }

  /**
   * Returns a live connection, connecting or reconnecting as needed, and keeps it in
   * dbConnection_.
   *
   * @param tid the transaction id for logging
   * @return the connection, or null if none could be established (logged)
   */
  protected Connection getDBConnection(TransactionId tid) {
    try {
      if (dbConnection_ == null || dbConnection_.isClosed()) {
        dbConnection_ = DriverManager.getConnection(jdbcUrl_);
      }
    } catch (SQLException e) {
      log_.error(tid, "Cannot connect to database " + jdbcUrl_, e);
      dbConnection_ = null;
    }
    return dbConnection_;
  }
}
