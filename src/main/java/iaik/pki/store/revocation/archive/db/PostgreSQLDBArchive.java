/*
 * Database archive that creates the CRL table on PostgreSQL during initialization, but only when a
 * catalog lookup finds no relation of that name, so an existing table is kept. Column order and
 * key match those the MySQL archive uses.
 */
package iaik.pki.store.revocation.archive.db;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PostgreSQLDBArchive extends DataBaseArchive {

  public PostgreSQLDBArchive(DataBaseArchiveParameter params, TransactionId tid) throws DBArchiveException {
    super(params, true, tid);
  }

  protected void createTables(Connection con) throws SQLException {
    // create table if not exists
    StringBuffer sb;

    sb = new StringBuffer();
    // pg_class lists relations by name; any row means crl_table already exists and creation is
    // skipped.
    sb.append("select relname from pg_class where relname='").append(CRL_TABLE).append("'");
    PreparedStatement existsTable = con.prepareStatement(sb.toString());
    try {
      ResultSet rs = existsTable.executeQuery();

      if (!rs.next()) { // no result set
        sb = new StringBuffer("CREATE TABLE ");
        sb.append(CRL_TABLE);
        // bytea holds the CRL bytes; the columns stay in the order uri, hash, date, data that the
        // positional insert in DataBaseArchive fills.
        sb.append(" ( ").append(CRL_URI_COLUMN).append(" TEXT NOT NULL, ").append(CRL_URI_HASH_COLUMN)
            .append(" CHAR(40) NOT NULL, ").append("CRL_Date").append(" TIMESTAMP NOT NULL, ")
            .append("Crl").append(" bytea,");
        // The key on URI hash and date rejects a second CRL with the same distribution point and
        // timestamp.
        sb.append(" PRIMARY KEY(").append(CRL_URI_HASH_COLUMN).append(", ").append("CRL_Date")
            .append("))");
        Statement st = con.createStatement();

        try {
          st.execute(sb.toString());
        } finally {
          st.close();
        }
      }
    } finally {
      // closing the statement closes its result set
      existsTable.close();
    }
  }
}
