/*
 * The DB2Store on plain SQL over four tables: the certificates (id = hex SHA-1 fingerprint, DER,
 * creation time), the subject index (hash of the RFC 2253 subject, id), an extension/blacklist
 * table and the trust flags (id, trust store profile id). The table names are lower case, because
 * PostgreSQLHandler finds existing tables by pg_class.relname, and differ from the tables of the
 * "db" cert store. Subclasses create the tables for their database in createTables.
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;
import iaik.pki.store.utils.DBConnectionHandler;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.sql.SQLException;

/**
 * Generic SQL implementation of {@link DB2Store}.
 */
public class DefaultDB2Handler extends DBConnectionHandler implements DB2Store {

  /**
   * The table names: [0] certificates, [1] subject index, [2] extensions (blacklist), [3] trust.
   */
  public static final String[] TABLE_NAMES = { "db2_certificates", "db2_subjects",
      "db2_extensions", "db2_trust" };

  /**
   * The column names per table, in the order of TABLE_NAMES:
   * [0] id, DER certificate, creation time; [1] subject hash, certificate id;
   * [2] id, blacklist, authority key (certificate id); [3] certificate id, profile id.
   */
  public static final String[][] COLUMN_NAMES = {
      { "cert_id", "der_certificate", "creation_time" },
      { "subject_dn", "cert_id" },
      { "ext_id", "blacklist", "cert_id" },
      { "cert_id", "profile_id" } };

  /**
   * Constructor.
   *
   * @param jdbcUrl the JDBC URL including the credentials
   * @param tid the transaction id for logging
   */
  public DefaultDB2Handler(String jdbcUrl, TransactionId tid) {
    super(jdbcUrl, tid);
  }

  // ---------------------------------------------------------------------------

  /**
   * Creates the tables that do not exist yet.
   *
   * @param tid the transaction id for logging
   * @throws SQLException on a database error
   */
  protected void createTables(TransactionId tid) throws SQLException {
    // TODO(issue 3, stores): generic DDL (MySQL/MariaDB types: LONGBLOB for BYTEA) or none
    // (tables made outside); PostgreSQLHandler overrides it.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#getCertificateId(X509Certificate)
   */
  public String getCertificateId(X509Certificate cert) {
    return Util.toString(cert.getFingerprintSHA(), "");
  }

  /**
   * @see DB2Store#getCertificatesByEmail(String, TransactionId)
   */
  public X509Certificate[] getCertificatesByEmail(String email, TransactionId tid)
      throws DB2StoreException {
    // TODO(issue 3, stores): no table has an e-mail column; return null (search by DN) or
    // search hashed addresses.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#getCertificatesByDN(String, TransactionId)
   */
  public X509Certificate[] getCertificatesByDN(String subjectDN, TransactionId tid)
      throws DB2StoreException {
    // TODO(issue 3, stores): hex SHA-1 of the RFC 2253 string -> ids in TABLE_NAMES[1] -> DER in
    // TABLE_NAMES[0]; never null.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#storeCertificate(X509Certificate, TransactionId)
   */
  public void storeCertificate(X509Certificate cert, TransactionId tid) throws DB2StoreException {
    // TODO(issue 3, stores): in one transaction insert into TABLE_NAMES[0] and [1] unless stored.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#removeCertificate(X509Certificate, TransactionId)
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId tid)
      throws DB2StoreException {
    // TODO(issue 3, stores): delete the rows of the id from all four tables (referencing first).
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#isCertificateTrusted(String, int, TransactionId)
   */
  public boolean isCertificateTrusted(String certId, int profileId, TransactionId tid)
      throws DB2StoreException {
    // TODO(issue 3, stores): row (certId, profileId) in TABLE_NAMES[3].
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#getTrustedCertificates(int, TransactionId)
   */
  public X509Certificate[] getTrustedCertificates(int profileId, TransactionId tid)
      throws DB2StoreException {
    // TODO(issue 3, stores): join TABLE_NAMES[3] with [0] on the id; never null.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#setTrustedCertificate(String, int, TransactionId)
   */
  public void setTrustedCertificate(String certId, int profileId, TransactionId tid)
      throws DB2StoreException {
    // TODO(issue 3, stores): insert (certId, profileId) into TABLE_NAMES[3] unless present.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see DB2Store#setCertificateUntrusted(String, int, TransactionId)
   */
  public void setCertificateUntrusted(String certId, int profileId, TransactionId tid)
      throws DB2StoreException {
    // TODO(issue 3, stores): delete (certId, profileId) from TABLE_NAMES[3].
    throw new UnsupportedOperationException("not yet implemented");
  }
}
