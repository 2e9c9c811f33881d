package iaik.pki.store.certstore.email.db;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.db.DBCertStoreException;
import iaik.pki.store.certstore.db.DBCertStoreParameters;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * <code>MySQLDBCertStore</code> stored in a MySQL database.
 * <p>
 * The following properties are needed to connect to the database.
 * 
 * <pre>
 *            Users JDBC-MySQL-Driver-JAR-File
 *          
 *          JDBC_MYSQL_DRIVER=<code>class name of the driver implementation</code>
 *            
 *            (Connect to my database with username user and password pass)
 *          
 *          JDBC_URL=jdbc:mysql:
 *                   //dbhost.example:3306/testdb?user=&lt;username&gt;&password=&lt;password&gt;
 * </pre>
 * 
 *  
 */
public class MySQLDBCertStore extends DBCertStore implements CertStore {

	/**
	 * The key in the properties file where the JDBC driver class name is
	 * specified.
	 */
	protected static final String DRIVER_NAME = "JDBC_MYSQL_DRIVER";

	/**
	 * The types in the tables. Must correspond to the table field order.
	 */
	protected static final String[][] TYPES = { { "Subject_DN CHAR(40)", "Cert_ID CHAR(40) PRIMARY KEY, INDEX(Subject_DN)" },
		{ "Cert_ID CHAR(40) PRIMARY KEY", "DER_Certificate BLOB" } };

    /**
     * Location of property file for JDBC drivers.
     */
    public static final String PROPERTIES = "iaik/pki/store/certstore/db/DBCertStore.properties";
 

	static {
		/*- load the JDBC driver */
		Properties p = new Properties();

		// the class loader of this class locates the properties resource
		ClassLoader cl = MySQLDBCertStore.class.getClassLoader();
		// Reads the resource path declared in DBCertStore. This subclass's PROPERTIES constant
		// holds the same path.
		InputStream is = cl.getResourceAsStream(DBCertStore.PROPERTIES);

		if (is == null) {
			AbstractCertStore.log_.fatal(null, "Can't load DBCertStore.properties", null);
		} else {
			try {
				p.load(is);
				String driverName = p.getProperty(DRIVER_NAME);
                // Loading the class lets a JDBC driver register itself with DriverManager. A
                // missing key or class is only logged, and the store class still loads.
                Class.forName(driverName);
			} catch (Exception ex) {
				AbstractCertStore.log_.fatal(null, "Can't load jdbc driver", ex);
			}
		}
	}

	/**
	 * Constructor for the MySQL database.
	 * 
	 * @param params
	 *            The parameters of this database connection to init methods.
	 * @param tid
     *            The <code>TransactionId</code> instance - See <code>TransactionId</code> for
     *            more details.
	 * @throws DBCertStoreException
	 *             if an error occurs while initializing the store.
	 *  
	 */
	public MySQLDBCertStore(DBCertStoreParameters params, TransactionId tid)
		throws DBCertStoreException {
		super(params, tid);
		// Set after super() returns. This still takes effect because initialize only runs lazily
		// on first use, after construction is complete.
		createDB_ = true;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void createTables(Connection con) throws SQLException {
		if (con == null) {
			throw new NullPointerException("Connection must not be null");
		}

		/*-
		 * Table have a the form:

		 CREATE TABLE IF NOT EXISTS <table_name> (field TYPE, field TYPE, ...);
		 -*/

		Statement st = con.createStatement();

		try {
			// Row i of TYPES pairs with TABLES[i]. The loop runs over TYPES, so only that many tables
			// are created. Example: "CREATE TABLE IF NOT EXISTS dn_table (Subject_DN CHAR(40), Cert_ID
			// CHAR(40) PRIMARY KEY, INDEX(Subject_DN))".
			for (int i = 0; i < TYPES.length; i++) {
				// IF NOT EXISTS lets this run on every fresh connection against an existing database
				// without error.
				StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
				sb.append(TABLES[i]);
				sb.append(" (");

				for (int j = 0; j < TYPES[i].length; j++) {
					sb.append(TYPES[i][j]);
					if (j < TYPES[i].length - 1) {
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
