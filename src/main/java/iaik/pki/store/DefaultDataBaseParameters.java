/*
 * Parameters of a database, as the configuration loaders read them for a DataBaseCertStore (type
 * "db") and for a DataBaseArchive. The JDBC URL is either given whole or built from its parts as
 * jdbc:<dbType>://<host>:<port>/<database>?user=<user>&password=<password>. The credentials must
 * be in the URL, because every consumer connects with DriverManager.getConnection(url) alone.
 */
package iaik.pki.store;

import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.pki.store.revocation.archive.db.DataBaseArchiveParameter;

/**
 * Parameters of a database cert store or archive.
 */
public class DefaultDataBaseParameters extends GenericCertStoreParameters implements
    DBCertStoreParameters, DataBaseArchiveParameter {

  /**
   * The JDBC URL, user and password included.
   */
  protected String jdbcUrl_;

  /**
   * Creates parameters with a complete JDBC URL.
   *
   * @param id the id of the store
   * @param jdbcUrl the JDBC URL including the credentials; must not be null
   * @param readOnly whether the store is read-only
   */
  public DefaultDataBaseParameters(String id, String jdbcUrl, boolean readOnly) {
    super(id, readOnly, CertStoreTypes.DATABASE);
    if (jdbcUrl == null) {
      throw new NullPointerException("JDBC URL must not be null.");
    }
    jdbcUrl_ = jdbcUrl;
  }

  /**
   * Creates parameters from the parts of a JDBC URL. The URL becomes
   * <code>jdbc:&lt;dbType&gt;://&lt;host&gt;:&lt;port&gt;/&lt;database&gt;?user=&lt;user&gt;
   * &amp;password=&lt;password&gt;</code> (one string); user and password are inserted
   * unchanged, so they must not contain '&amp;' or '='.
   *
   * @param id the id of the store
   * @param dbType the JDBC sub-protocol, such as "mysql" or "postgresql"; must not be null
   * @param host the database host; must not be null
   * @param port the database port
   * @param database the name of the database; must not be null
   * @param user the user name; must not be null
   * @param password the password; must not be null
   * @param readOnly whether the store is read-only
   */
  public DefaultDataBaseParameters(String id, String dbType, String host, int port,
      String database, String user, String password, boolean readOnly) {
    super(id, readOnly, CertStoreTypes.DATABASE);
    if (dbType == null || host == null || database == null || user == null || password == null) {
      throw new NullPointerException(
          "Database type, host, database, user and password must not be null.");
    }
    jdbcUrl_ = new StringBuffer("jdbc:").append(dbType).append("://").append(host).append(':')
        .append(port).append('/').append(database).append("?user=").append(user)
        .append("&password=").append(password).toString();
  }

  /**
   * Returns the JDBC URL, user and password included.
   *
   * @return the JDBC URL
   */
  public String getJDBCUrl() {
    return jdbcUrl_;
  }
}
