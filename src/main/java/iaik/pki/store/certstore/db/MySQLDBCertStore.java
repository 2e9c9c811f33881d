/*
 * Stores certificates in MySQL. Table creation is enabled in the constructor, so the first
 * initialize() builds both tables from TYPES. Creation uses IF NOT EXISTS, so it can run again
 * safely against an existing schema.
 */
package iaik.pki.store.certstore.db;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An database certstore implementation for MySQL
 */
public class MySQLDBCertStore extends DBCertStore implements CertStore {
    /**
     * Rows line up with DBCertStore.TABLES by index: row 0 holds the dn_table column definitions
     * and row 1 the certificates column definitions. The index on Subject_DN supports lookups by
     * subject hash.
     */
    protected static final String[][] TYPES = new String[][] {
            new String[] { "Subject_DN CHAR(40)",
                    "Cert_ID CHAR(40) PRIMARY KEY, INDEX(Subject_DN)" },
            new String[] { "Cert_ID CHAR(40) PRIMARY KEY",
                    "DER_Certificate BLOB" }
                };

     /**
     * @param params
     * @param tid 
     * @throws DBCertStoreException
     */
    public MySQLDBCertStore(DBCertStoreParameters params, TransactionId tid) throws DBCertStoreException {
    	  super(params, tid);
        // The flag is set after super(), because the superclass constructor always resets it to
        // false.
        createDB_ = true;
    }

    /**
       * Creates the tables used by this certstore.
       * @throws SQLException
       */
    protected void createTables(Connection con) throws SQLException {
        if (con == null) {
            throw new NullPointerException("Connection must not be null");
        }
        //This is not exactly valid SQL, but it works for MySQL
        final Statement st = con.createStatement();
        try {
            for (int i = 0; i < DBCertStore.TABLES.length; i++) {
                final StringBuffer sb = new StringBuffer(
                        "CREATE TABLE IF NOT EXISTS ");
                sb.append(DBCertStore.TABLES[i]);
                sb.append(" (");
                // Joins the definitions with commas. For example, i = 1 gives "CREATE TABLE IF NOT
                // EXISTS certificates (Cert_ID CHAR(40) PRIMARY KEY, DER_Certificate BLOB)".
                for (int j = 0; j < TYPES[i].length; j++) {
                    sb.append(TYPES[i][j]);
                    if (j < (TYPES[i].length - 1)) {
                        sb.append(", ");
                    }
                }
                sb.append(")");
                st.execute(sb.toString());
            }
        } finally {
            st.close();
        }
    }
}
