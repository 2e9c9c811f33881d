/*
 * Keeps X.509 certificates in two JDBC tables. dn_table maps the hex SHA-1 hash of a subject DN's
 * RFC 2253 string to a certificate ID, and certificates maps that ID, which is the hex SHA-1
 * fingerprint, to the DER bytes. Every public operation locks this instance, and it calls
 * initialize() first if isConnected() reports no live connection. initialize() opens the
 * connection, creates the tables if a subclass has enabled that, and prepares all statements.
 * After a failure, dbConnection_ is set to null, so the next call reconnects and prepares the
 * statements again.
 */
package iaik.pki.store.certstore.db;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Abstract super class for database certstores.
 */
public class DBCertStore extends AbstractCertStore {
    /**
       * Names of tables used by database certstore
       */
    protected static final String[] TABLES = new String[] { "dn_table", "certificates"};
    /**
       * MessageDigest, used for creating the hash used as primary key
       */
    protected MessageDigest          md_;
    /**
       * If the database should be created by this class
       */
    protected boolean createDB_;
    /**
       * Parameters for this database certstore instance, see {@link DBCertStoreParameters}
       */
    protected DBCertStoreParameters  params_;
    /**
       * If this certstore should be opened as read only
       */
    protected boolean                isReadOnly_;
    /**
       * JDBC connection to database, this connection must exist 
       * before a statement can be called
       */
    protected Connection             dbConnection_;
    /**
       * The prepared statements:
       * {@link #insertDNTable_},
       * {@link #insertCertificates_},
       * {@link #alreadyInDB_},
       * {@link #selectDNTable_},
       * {@link #selectCertificates_},
       * {@link #deleteDNTableEntry_}
       * {@link #deleteCertificateTableEntry_}
       */
    protected PreparedStatement      insertDNTable_, insertCertificates_,
        alreadyInDB_, selectDNTable_, selectCertificates_, deleteDNTableEntry_,
        deleteCertificateTableEntry_;

    /**
       * @param params the DBCertStoreParameters
       * @param tid
       * @throws DBCertStoreException
       */
    public DBCertStore(DBCertStoreParameters params, TransactionId tid)
        throws DBCertStoreException {
        // Fails before any field is set, so no half-built store exists.
        if (params == null) {
            throw new NullPointerException("Parameters mustn't be null");
        }
        try {
            md_ = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            log_.fatal(tid, "Can't get an Message Digest instance", e);
            // The unique identifier is the class name plus a suffix, a pattern used by every
            // exception thrown here.
            throw new DBCertStoreException("Can't init hash", e, getClass()
                    .getName()+":1");
        }
        params_ = params;
        isReadOnly_ = params.isReadOnly();
        // The base createTables() always throws, so only subclasses that override it turn this
        // flag on.
        createDB_ = false;
    }

    /**
       * Checks if the database connection is alive.
       * @return true if connected
       */
    protected boolean isConnected() {
        if (dbConnection_ != null) {
            try {
                // A closed connection counts as disconnected, so the caller runs initialize()
                // again.
                return !dbConnection_.isClosed();
            } catch (SQLException e) {
                // If the connection state cannot be read, the connection is dropped so that the
                // next initialize() opens a fresh one.
                dbConnection_ = null;
                return false;
            }
        }
        return false;
    }

    /**
       * Creates the tables used by this certstore and prepares all sql statements
       * needed.
       * @throws DBCertStoreException
       */
    protected void initialize(TransactionId tid) throws DBCertStoreException {
        try {
            try {
                // Let us try to make a connection
                if (dbConnection_ == null) {
                    dbConnection_ = DriverManager
                            .getConnection(params_.getJDBCUrl());
                } else {
                    try {
                        // An open connection means the statements were already prepared by an
                        // earlier call, so nothing is redone. A closed or failing connection is
                        // replaced and the statements are prepared again.
                        if (dbConnection_.isClosed()) {
                            dbConnection_ = DriverManager
                                    .getConnection(params_.getJDBCUrl());
                        } else {
                            // We have already initialized
                            // so return here
                            return;
                        }
                    } catch (SQLException s) {
                        dbConnection_ = DriverManager.getConnection(params_
                                .getJDBCUrl());
                    }
                }
            }
            catch (Exception ex) {
                // Left null so that isConnected() stays false and a later call tries again.
                dbConnection_ = null;
                throw new DBCertStoreException("Can't connect to database", ex,
                        getClass().getName()+":97");
            }
            // Tables are never created through a read-only store, even when the subclass enables
            // creation.
            if ((!isReadOnly_) && createDB_) {
                createTables(dbConnection_);
            }
            dbConnection_.createStatement().close();
            StringBuffer sb;
            // Prepare statements for entry update and retrieving
            sb = new StringBuffer("INSERT INTO ");
            sb.append(TABLES[0]);
            sb.append(" VALUES ( ? , ? )");
            insertDNTable_ = dbConnection_.prepareStatement(sb.toString());
            sb = new StringBuffer("INSERT INTO ");
            sb.append(TABLES[1]);
            sb.append(" VALUES ( ? , ? )");
            insertCertificates_ = dbConnection_.prepareStatement(sb.toString());
            sb = new StringBuffer("SELECT Cert_ID FROM ");
            sb.append(TABLES[0]);
            sb.append(" WHERE Cert_ID = ?");
            // Checks for an existing certificate through dn_table only. Both store and remove use
            // it, and they rely on dn_table and certificates rows being written and deleted
            // together.
            alreadyInDB_ = dbConnection_.prepareStatement(sb.toString());
            sb = new StringBuffer("SELECT Cert_ID FROM ");
            sb.append(TABLES[0]);
            sb.append(" WHERE Subject_DN = ?");
            selectDNTable_ = dbConnection_.prepareStatement(sb.toString());
            sb = new StringBuffer("SELECT DER_Certificate FROM ");
            sb.append(TABLES[1]);
            sb.append(" WHERE Cert_ID = ? ");
            selectCertificates_ = dbConnection_.prepareStatement(sb.toString());
            sb = new StringBuffer("DELETE FROM ");
            sb.append(TABLES[0]);
            sb.append(" WHERE Cert_ID = ? ");
            deleteDNTableEntry_ = dbConnection_.prepareStatement(sb.toString());
            sb = new StringBuffer("DELETE FROM ");
            sb.append(TABLES[1]);
            sb.append(" WHERE Cert_ID = ? ");
            deleteCertificateTableEntry_ = dbConnection_.prepareStatement(sb
                    .toString());
        } catch (SQLException e) {
            // Any failure while preparing statements invalidates the connection, so the next
            // access re-initializes from scratch.
            dbConnection_ = null;
            log_.error(tid, "Cannot access database", e);
            throw new DBCertStoreException("Can't connect to database", e,
                    getClass().getName()+":1");
        }
    }

    /**
       * Overwrite this method to create necessary tables in your database.
       * @param con the database connection
       * @throws SQLException
       */
    protected void createTables(Connection con) throws SQLException {
        throw new PKIRuntimeException("Not implemented for this database type",
                null, getClass().getName()+":1");
    }

    /**
       * Creates the hex encoded SHA-1 hash of a DN string.
       * @param dn the DN which should be hashed
       * @return the hex encoded hash of the DN
       */
    protected synchronized String createDN(String dn) {
        // Synchronized because the shared MessageDigest keeps state between update and digest.
        // digest() resets it for the next call. A SHA-1 result of 20 bytes becomes 40 hex
        // characters, which matches the CHAR(40) columns.
        return hashToString(md_.digest(dn.getBytes()));
    }

    /**
       * @param hash a hash
       * @return hex encoded hash as string
       */
    protected static String hashToString(byte[] hash) {
        // Joins the bytes with an empty separator, so the result is one continuous hex string.
        return Util.toString(hash, 0, hash.length, "");
    }

      public CertStoreParameters getParameters()
      {
          return this.params_;
      }

      @SuppressWarnings("unchecked")
      public X509Certificate[] getCertificates(CertSelector selector, TransactionId tid)
          throws CertStoreException
      {
          if (selector == null) {
              throw new NullPointerException("SubjectDNCertSelector must not be null");
          }
          synchronized (this) {
              if (!isConnected()) {
                  // Connects lazily, so a store built without a database connection can still be
                  // used once the database becomes reachable.
                  initialize(tid);
              }
              final ArrayList results = new ArrayList();
              Name subjectDN = null;
              try {
                  // The selector must supply a Name, because the lookup is keyed by the subject
                  // DN. Any other type fails as a CertStoreException.
                  subjectDN = (Name) selector.getSelector(tid);
              } catch (ClassCastException cce) {
                  throw new CertStoreException("Can't get certificate. Cert selector does not return a Name object.", cce, getClass().getName()+":3");
              }
              try {
                  // first calculate the selected subject DN. here, the RFC2253 string is used as all names are created using the same procedure
                  final String dn = createDN(subjectDN.getRFC2253String());
                  selectDNTable_.setString(1, dn);
                  ResultSet rs = selectDNTable_.executeQuery();
                  // Each subject hash row may point to a different certificate, and each one is
                  // loaded by its ID in turn.
                  while (rs.next()) {
                      final String id = rs.getString("Cert_ID");
                      selectCertificates_.setString(1, id);
                      final ResultSet certResult = selectCertificates_.executeQuery();
                      if (certResult.next()) {
                          final X509Certificate cert = new X509Certificate(certResult.getBytes("DER_Certificate"));
                          // apply the remaining criteria of the passed selector
                          if (selector.matches(cert, tid)) {
                              results.add(cert);
                          }
                      } else {
                          // A dn_table row with no matching certificates row is logged and
                          // skipped, not treated as an error.
                          log_.error(null, "database inconsistency", null);
                      }
                      certResult.close();
                  }
                  rs.close();
              } catch (Exception e) {
                  // Any failure, including a certificate that cannot be parsed, closes and drops
                  // the connection and forces re-initialization on the next call.
                  try {
                      dbConnection_.close();
                  } catch (SQLException e1) {
                      // the connection is dropped anyway
                  }
                  dbConnection_ = null;
                  throw new DBCertStoreException("Can't get certificate", e, getClass().getName()+":3");
              }
              final X509Certificate[] ret = new X509Certificate[results.size()];
              // An empty array is returned when nothing matches, never null.
              return (X509Certificate[]) results.toArray(ret);
          }
      }

      public void storeCertificate(X509Certificate cert, TransactionId tid)
          throws CertStoreException
      {
          synchronized (this) {
              if (cert == null) {
                  throw new NullPointerException("Argument \"cert\" must not be null.");
              }
              if (isReadOnly_) {
                  throw new DBCertStoreException("Can't store to read only DB", null, getClass().getName()+":3");
              }
              if (!isConnected()) {
                  initialize(tid);
              }
              try {
                  // The SHA-1 fingerprint serves as the primary key in both tables, so storing the
                  // same certificate twice is detected.
                  final byte[] hash = cert.getFingerprintSHA();
                  final String sha1 = hashToString(hash);
                  alreadyInDB_.setString(1, sha1);
                  ResultSet rs = alreadyInDB_.executeQuery();
                  // A duplicate is logged at debug level and skipped silently; it does not raise
                  // an error.
                  if (rs.next()) {
                      log_.debug(tid,
                              "Certificate: "
                                      + hashToString(cert.getFingerprintSHA())
                                      + " already in db", null);
                      rs.close();
                      return;
                  }
                  rs.close();
                  insertDNTable_.setString(1, createDN(((Name) cert.getSubjectDN())
                          .getRFC2253String()));
                  insertDNTable_.setString(2, sha1);

                  // Auto-commit is turned off so that both inserts commit together or roll back
                  // together, which keeps the two tables consistent.
                  dbConnection_.setAutoCommit(false);
                  insertDNTable_.execute();
                  insertCertificates_.setString(1, sha1);
                  insertCertificates_.setBytes(2, cert.toByteArray());
                  insertCertificates_.execute();
                  dbConnection_.commit();
                  // Auto-commit is restored only after a successful commit. On failure, the catch
                  // block rolls back instead.
                  dbConnection_.setAutoCommit(true);
              } catch (Exception e) {
                  try {
                      dbConnection_.rollback();
                  } catch (SQLException e1) {
                      // A failed rollback suggests the connection is unusable, so it is dropped
                      // before the exception is thrown.
                      dbConnection_ = null;
                      throw new DBCertStoreException(
                              "Rollback of failed store method didn't work", e, getClass().getName()+":3");
                  }
                  // The original failure is wrapped even when the rollback succeeds, so the caller
                  // always learns that the store failed.
                  throw new DBCertStoreException("Can't store certificate", e, getClass().getName()+":2");
              }
          }
      }

      public String getUniqueID()
      {
          return this.params_.getJDBCUrl();
      }

      public boolean isReadOnly()
      {
          return this.isReadOnly_;
      }

      protected boolean removeCertificate(X509Certificate cert,
                                          TransactionId tid)
          throws CertStoreException
      {
          synchronized (this) {
              if (!isConnected()) {
                  initialize(tid);
              }
              // Finds the rows by the certificate's fingerprint, as storeCertificate does. A null
              // cert fails here with a NullPointerException.
              final String hashString = hashToString(cert.getFingerprintSHA());
              try {
                  alreadyInDB_.setString(1, hashString);
                  final ResultSet rs = alreadyInDB_.executeQuery();
                  if (rs.next()) {
                      log_.debug(tid, "Deleting dn entry", null);
                      deleteDNTableEntry_.setString(1, hashString);
                      // Both deletes run in one transaction, so a dn_table row and its certificate
                      // row are removed together.
                      dbConnection_.setAutoCommit(false);
                      deleteDNTableEntry_.executeUpdate();
                      log_.debug(tid, "Deleting certificate entry", null);
                      deleteCertificateTableEntry_.setString(1, hashString);
                      deleteCertificateTableEntry_.executeUpdate();
                      dbConnection_.commit();
                      dbConnection_.setAutoCommit(true);
                      rs.close();
                      return true;
                  }
                  log_.info(tid, "Certificate not in DB", null);
                  rs.close();
                  // Returns false, not an exception, when the certificate is absent.
                  return false;
              } catch (SQLException sqle) {
                  try {
                      dbConnection_.rollback();
                  } catch (SQLException e1) {
                      /* If rollback fails, it might be the case that the connection
                       * to the db is lost.
                       * Throw some exception but don't try any more to use the
                       * connection
                       */
                       dbConnection_ = null;
                      throw new DBCertStoreException(
                                                     "Rollback of failed remove method didn't work",
                                                     sqle, getClass().getName()+":10");
                  }
                  // Unlike the failed-rollback case, the connection is kept here, because the
                  // rollback succeeded.
                  throw new CertStoreException(
                                               "Can't remove certificate from db", sqle, getClass().getName()+":5");
              }
          }
      }

  }
