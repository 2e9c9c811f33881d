/*
 * The DB2Store on plain SQL over four tables: the certificates (id = hex SHA-1 fingerprint, DER,
 * creation time), the subject index (hash of the RFC 2253 subject, id), an extension/blacklist
 * table and the trust flags (id, trust store profile id). The table names are lower case, because
 * PostgreSQLHandler finds existing tables by pg_class.relname, and differ from the tables of the
 * "db" cert store. Subclasses create the tables for their database in createTables.
 */
package iaik.pki.store.db2;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.utils.DBConnectionHandler;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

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
   * Creates the tables that do not exist yet; here nothing, as the SQL types differ between
   * databases (PostgreSQLHandler creates them).
   *
   * @param tid the transaction id for logging
   * @throws SQLException on a database error
   */
  protected void createTables(TransactionId tid) throws SQLException {
    // no DDL for an unknown database: the tables are made outside, as for the generic "db" store
    log_.debug(tid, "Tables of " + jdbcUrl_ + " are expected to exist", null);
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
  public synchronized X509Certificate[] getCertificatesByEmail(String email,
      TransactionId tid)
      throws DB2StoreException {
    // no table holds e-mail addresses: the caller searches by subject
    return null;
  }

  /**
   * @see DB2Store#getCertificatesByDN(String, TransactionId)
   */
  public synchronized X509Certificate[] getCertificatesByDN(String subjectDN, TransactionId tid)
      throws DB2StoreException {
    return query("SELECT c." + COLUMN_NAMES[0][1] + " FROM " + TABLE_NAMES[0] + " c, "
        + TABLE_NAMES[1] + " s WHERE s." + COLUMN_NAMES[1][0] + " = ? AND s." + COLUMN_NAMES[1][1]
        + " = c." + COLUMN_NAMES[0][0], hashDN(subjectDN), null, tid);
  }

  /**
   * @see DB2Store#storeCertificate(X509Certificate, TransactionId)
   */
  public synchronized void storeCertificate(X509Certificate cert, TransactionId tid)
      throws DB2StoreException {
    String id = getCertificateId(cert);
    Connection con = connect(tid);
    try {
      if (exists("SELECT " + COLUMN_NAMES[0][0] + " FROM " + TABLE_NAMES[0] + " WHERE "
          + COLUMN_NAMES[0][0] + " = ?", id, null, tid)) {
        log_.debug(tid, "Certificate " + id + " already in db", null);
        return;
      }
      con.setAutoCommit(false);
      try {
        PreparedStatement ps = con.prepareStatement("INSERT INTO " + TABLE_NAMES[0] + " ("
            + COLUMN_NAMES[0][0] + ", " + COLUMN_NAMES[0][1] + ", " + COLUMN_NAMES[0][2]
            + ") VALUES (?, ?, ?)");
        ps.setString(1, id);
        ps.setBytes(2, cert.toByteArray());
        ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        ps.executeUpdate();
        ps.close();
        ps = con.prepareStatement("INSERT INTO " + TABLE_NAMES[1] + " (" + COLUMN_NAMES[1][0]
            + ", " + COLUMN_NAMES[1][1] + ") VALUES (?, ?)");
        ps.setString(1, hashDN(((Name) cert.getSubjectDN()).getRFC2253String()));
        ps.setString(2, id);
        ps.executeUpdate();
        ps.close();
        con.commit();
      } catch (Exception e) {
        con.rollback();
        throw e;
      } finally {
        con.setAutoCommit(true);
      }
    } catch (DB2StoreException e) {
      throw e;
    } catch (Exception e) {
      throw new DB2StoreException("Cannot store certificate " + id, e,
          getClass().getName() + ":2");
    }
  }

  /**
   * @see DB2Store#removeCertificate(X509Certificate, TransactionId)
   */
  public synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid)
      throws DB2StoreException {
    String id = getCertificateId(cert);
    Connection con = connect(tid);
    try {
      con.setAutoCommit(false);
      try {
        // the tables referencing the certificate first
        update("DELETE FROM " + TABLE_NAMES[3] + " WHERE " + COLUMN_NAMES[3][0] + " = ?", id, null);
        update("DELETE FROM " + TABLE_NAMES[2] + " WHERE " + COLUMN_NAMES[2][2] + " = ?", id, null);
        update("DELETE FROM " + TABLE_NAMES[1] + " WHERE " + COLUMN_NAMES[1][1] + " = ?", id, null);
        int n = update("DELETE FROM " + TABLE_NAMES[0] + " WHERE " + COLUMN_NAMES[0][0] + " = ?",
            id, null);
        con.commit();
        return n > 0;
      } catch (SQLException e) {
        con.rollback();
        throw e;
      } finally {
        con.setAutoCommit(true);
      }
    } catch (SQLException e) {
      throw new DB2StoreException("Cannot remove certificate " + id, e,
          getClass().getName() + ":3");
    }
  }

  /**
   * @see DB2Store#isCertificateTrusted(String, int, TransactionId)
   */
  public synchronized boolean isCertificateTrusted(String certId, int profileId, TransactionId tid)
      throws DB2StoreException {
    return exists("SELECT " + COLUMN_NAMES[3][0] + " FROM " + TABLE_NAMES[3] + " WHERE "
        + COLUMN_NAMES[3][0] + " = ? AND " + COLUMN_NAMES[3][1] + " = ?", certId,
        Integer.valueOf(profileId), tid);
  }

  /**
   * @see DB2Store#getTrustedCertificates(int, TransactionId)
   */
  public synchronized X509Certificate[] getTrustedCertificates(int profileId, TransactionId tid)
      throws DB2StoreException {
    return query("SELECT c." + COLUMN_NAMES[0][1] + " FROM " + TABLE_NAMES[0] + " c, "
        + TABLE_NAMES[3] + " t WHERE t." + COLUMN_NAMES[3][1] + " = ? AND t." + COLUMN_NAMES[3][0]
        + " = c." + COLUMN_NAMES[0][0], null, Integer.valueOf(profileId), tid);
  }

  /**
   * @see DB2Store#setTrustedCertificate(String, int, TransactionId)
   */
  public synchronized void setTrustedCertificate(String certId, int profileId, TransactionId tid)
      throws DB2StoreException {
    if (!isCertificateTrusted(certId, profileId, tid)) {
      try {
        update("INSERT INTO " + TABLE_NAMES[3] + " (" + COLUMN_NAMES[3][0] + ", "
            + COLUMN_NAMES[3][1] + ") VALUES (?, ?)", certId, Integer.valueOf(profileId));
      } catch (SQLException e) {
        throw new DB2StoreException("Cannot set certificate trusted", e,
            getClass().getName() + ":4");
      }
    }
  }

  /**
   * @see DB2Store#setCertificateUntrusted(String, int, TransactionId)
   */
  public synchronized void setCertificateUntrusted(String certId, int profileId, TransactionId tid)
      throws DB2StoreException {
    connect(tid);
    try {
      update("DELETE FROM " + TABLE_NAMES[3] + " WHERE " + COLUMN_NAMES[3][0] + " = ? AND "
          + COLUMN_NAMES[3][1] + " = ?", certId, Integer.valueOf(profileId));
    } catch (SQLException e) {
      throw new DB2StoreException("Cannot set certificate untrusted", e,
          getClass().getName() + ":5");
    }
  }

  // ---------------------------------------------------------------------------

  /**
   * Returns the connection, connecting if needed.
   *
   * @param tid the transaction id for logging
   * @return the connection
   * @throws DB2StoreException if there is no connection
   */
  protected Connection connect(TransactionId tid) throws DB2StoreException {
    Connection con = getDBConnection(tid);
    if (con == null) {
      throw new DB2StoreException("Cannot connect to database", null, getClass().getName() + ":1");
    }
    return con;
  }

  /**
   * Runs an update with up to two parameters, a String and an Integer, in this order.
   *
   * @return the number of rows changed
   */
  private int update(String sql, String s, Integer i) throws SQLException {
    PreparedStatement ps = prepare(sql, s, i);
    try {
      return ps.executeUpdate();
    } finally {
      ps.close();
    }
  }

  /**
   * Tells whether a query with up to two parameters returns a row.
   */
  private boolean exists(String sql, String s, Integer i, TransactionId tid)
      throws DB2StoreException {
    connect(tid);
    try {
      PreparedStatement ps = prepare(sql, s, i);
      try {
        return ps.executeQuery().next();
      } finally {
        ps.close();
      }
    } catch (SQLException e) {
      throw new DB2StoreException("Cannot read database", e, getClass().getName() + ":6");
    }
  }

  /**
   * Parses the DER certificates of the first column that a query with up to two parameters
   * returns.
   */
  private X509Certificate[] query(String sql, String s, Integer i, TransactionId tid)
      throws DB2StoreException {
    connect(tid);
    Vector certs = new Vector();
    try {
      PreparedStatement ps = prepare(sql, s, i);
      try {
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
          certs.add(new X509Certificate(rs.getBytes(1)));
        }
      } finally {
        ps.close();
      }
    } catch (Exception e) {
      throw new DB2StoreException("Cannot read certificates", e, getClass().getName() + ":7");
    }
    return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
  }

  /**
   * Prepares a statement, setting the non-null parameters in order.
   */
  private PreparedStatement prepare(String sql, String s, Integer i) throws SQLException {
    PreparedStatement ps = dbConnection_.prepareStatement(sql);
    int n = 1;
    if (s != null) {
      ps.setString(n++, s);
    }
    if (i != null) {
      ps.setInt(n, i.intValue());
    }
    return ps;
  }

  /**
   * Returns the hex SHA-1 hash of an RFC 2253 name, as the subject index keeps it.
   */
  private static String hashDN(String dn) throws DB2StoreException {
    try {
      return Util.toString(MessageDigest.getInstance("SHA-1").digest(dn.getBytes()), "");
    } catch (NoSuchAlgorithmException e) {
      throw new DB2StoreException("SHA-1 not available", e,
          DefaultDB2Handler.class.getName() + ":8");
    }
  }
}
