/*
 * Database archive that creates its CRL table on MySQL during initialization, using CREATE TABLE
 * IF NOT EXISTS so an existing table is left as is; the columns follow the order the positional
 * insert in DataBaseArchive expects.
 */
package iaik.pki.store.revocation.archive.db;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLDBArchive extends DataBaseArchive {

  public MySQLDBArchive(DataBaseArchiveParameter params, TransactionId tid) throws DBArchiveException {
    super(params, true,tid);
  }

  protected void createTables(Connection con) throws SQLException {
    // create table if not exists
    Statement stmt = con.createStatement();

    StringBuffer sb;

    sb = new StringBuffer("CREATE TABLE  IF NOT EXISTS ");
    sb.append(CRL_TABLE);
    sb.append(" ( ").append(CRL_URI_COLUMN).append(" TEXT NOT NULL, ").append(CRL_URI_HASH_COLUMN)
        .append(" CHAR(40) NOT NULL, ").append("CRL_Date").append(" TIMESTAMP(14) NOT NULL, ").append(
            "Crl").append(" BLOB,");
    // Keying on URI hash and date allows one CRL per distribution point and timestamp, the same
    // pair add checks before inserting.
    sb.append(" PRIMARY KEY(").append(CRL_URI_HASH_COLUMN).append(", ").append("CRL_Date")
        .append("))");

    try {
      stmt.execute(sb.toString());
    } finally {
      // Closed in finally so a failed CREATE does not leave the statement open on the shared
      // connection.
      stmt.close();
    }
  }
}
