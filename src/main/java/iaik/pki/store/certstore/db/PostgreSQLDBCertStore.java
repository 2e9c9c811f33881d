/*
 * Stores certificates in PostgreSQL. The constructor enables table creation and tries to connect
 * at once. createTables() checks pg_class for dn_table and creates both tables and the Subject_DN
 * index only when that table is not found.
 */
package iaik.pki.store.certstore.db;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An database certstore implementation for PostgreSQL
 */
public class PostgreSQLDBCertStore extends DBCertStore {

    public PostgreSQLDBCertStore(DBCertStoreParameters params, TransactionId tid)
            throws DBCertStoreException {
        super(params, tid);
        // The flag must be set before initialize() runs, or no tables would be created.
        createDB_ = true;
        // A failed eager connection is swallowed, so the object is still constructed. Each later
        // operation calls initialize() again while isConnected() is false.
        try {
            initialize(tid);
        } catch (DBCertStoreException e) {
            // initialization is retried on first access
        }
    }

    /**
       * Creates the tables used by this certstore.
       * @throws SQLException
       */
    protected void createTables(Connection con) throws SQLException {
        if (con == null) {
            throw new NullPointerException("Connection must not be null");
        }
        Statement exists = con.createStatement();
        Statement createTable = null;
        Statement createIndex = null;
        try {
            // pg_class lists relations by name, so a row here means dn_table already exists.
            String query = "select relname from pg_class where relname='"+TABLES[0]+"'";
            ResultSet rs = exists.executeQuery(query);
            // The existence of dn_table alone decides whether both tables are created.
            if(!rs.next()){
                createTable = con.createStatement();
            
                StringBuffer sb = new StringBuffer("CREATE TABLE ");
                sb.append(DBCertStore.TABLES[0]);
                sb.append("(Subject_DN CHAR(40), Cert_ID CHAR(40) PRIMARY KEY)");
                createTable.execute(sb.toString());
                sb = new StringBuffer();
                sb.append("CREATE INDEX SubjectDN_Index on ");
                sb.append(DBCertStore.TABLES[0]);
                sb.append(" (Subject_DN)");
                createIndex = con.createStatement();
                createIndex.execute(sb.toString());
                sb = new StringBuffer();
                sb.append("CREATE TABLE ");
                sb.append(DBCertStore.TABLES[1]);
                // BYTEA holds the raw DER bytes, in the same way the BLOB column does for MySQL.
                sb.append(" (Cert_ID CHAR(40) PRIMARY KEY, DER_Certificate BYTEA)");
                createTable.execute(sb.toString());
            }
        } finally {
            // Closing the lookup statement closes its result set too.
            exists.close();
            if (createTable != null) {
                createTable.close();
            }
            if (createIndex != null) {
                createIndex.close();
            }
        }
    }
}
