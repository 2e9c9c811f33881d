/*
 * Creates the store for the "db" type and chooses an implementation from the database type found
 * in the JDBC URL of the parameters. The base class caches the result per id, so the URL is only
 * examined the first time an id is requested.
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.db.DBCertStore;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.pki.store.certstore.db.MySQLDBCertStore;
import iaik.pki.store.certstore.db.PostgreSQLDBCertStore;
import iaik.pki.utils.DBTypeParser;

/**
 * CertStoreHandler to create DBCertStores.
 * 
 */
public class DBCertStoreHandler extends AbstractCachedCertStoreHandler {

  /**
   * array holding all jdbc db types for which a specific DBCertStore implementation exists.
   */
  public static final String[] IMPLEMENTED_DB_TYPES = { "MYSQL", "POSTGRESQL" };

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#createNewCertStore
     * (iaik.pki.store.certstore.CertStoreParameters,
     * iaik.logging.TransactionId)
     */
  protected CertStore createNewCertStore(CertStoreParameters params, TransactionId transactionId)
      throws CertStoreException {
    DBCertStoreParameters dbParams = (DBCertStoreParameters) params;

    // DBTypeParser extracts the type from the URL. The result is then compared with
    // IMPLEMENTED_DB_TYPES without regard to case.
    String dbType = DBTypeParser.parseJDBCUrl(dbParams.getJDBCUrl());

    // Matching follows the array order: index 0 gives MySQLDBCertStore and index 1 gives
    // PostgreSQLDBCertStore. A parsed type of "postgresql" therefore matches index 1.
    if (dbType.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[0])) {
      log_.info(transactionId, "Found mysql database url", null);
      return  new MySQLDBCertStore(dbParams, transactionId);
    } else  if (dbType.equalsIgnoreCase(IMPLEMENTED_DB_TYPES[1])) {
          log_.info(transactionId, "Found postgresql database url", null);
      return  new PostgreSQLDBCertStore(dbParams, transactionId);
    } else {
      // Any other type falls back to the generic DBCertStore. This is logged at warn level because
      // the tables must already exist.
      log_.warn(transactionId, "Unsupported database type: "+dbType+" make sure the required tables already exist", null);
      return new DBCertStore(dbParams, transactionId);
    }


  }

    /* @see
     * iaik.pki.store.certstore.AbstractCachedCertStoreHandler#getSupportedCertStoreType
     * ()
     */
  public String getSupportedCertStoreType() {
    return CertStoreTypes.DATABASE;
  }

}
