/*
 * Hands out one DB2Store per JDBC URL, shared by the db2 cert stores and db2 trust stores of that
 * URL. The implementation is chosen by the database type in the URL: PostgreSQLHandler for
 * postgresql, DefaultDB2Handler otherwise.
 */
package iaik.pki.store.db2;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.DBTypeParser;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Factory of {@link DB2Store} instances, one per JDBC URL.
 */
public class DB2StoreFactory {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The stores created so far, by JDBC URL. */
  protected static Hashtable stores_ = new Hashtable();

  /**
   * Not to be instantiated.
   */
  protected DB2StoreFactory() {
  }

  /**
   * Returns the store of a JDBC URL, creating it (and its tables) on the first call.
   *
   * @param jdbcUrl the JDBC URL including the credentials; must not be null
   * @param tid the transaction id for logging
   * @return the store of that URL
   * @throws DB2StoreException if the store cannot be set up
   */
  public static DB2Store getInstance(String jdbcUrl, TransactionId tid) throws DB2StoreException {
    if (jdbcUrl == null) {
      throw new NullPointerException("JDBC URL must not be null.");
    }
    synchronized (stores_) {
      DB2Store store = (DB2Store) stores_.get(jdbcUrl);
      if (store != null) {
        return store;
      }
      DefaultDB2Handler handler;
      if ("postgresql".equals(DBTypeParser.parseJDBCUrl(jdbcUrl))) {
        handler = new PostgreSQLHandler(jdbcUrl, tid);
      } else {
        handler = new DefaultDB2Handler(jdbcUrl, tid);
      }
      try {
        handler.createTables(tid);
      } catch (SQLException e) {
        log_.error(tid, "Cannot create the tables of " + jdbcUrl, e);
        throw new DB2StoreException("Cannot create the tables", e,
            DB2StoreFactory.class.getName() + ":1");
      }
      stores_.put(jdbcUrl, handler);
      return handler;
    }
  }
}
