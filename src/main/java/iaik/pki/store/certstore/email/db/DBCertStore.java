package iaik.pki.store.certstore.email.db;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.db.DBCertStoreException;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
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

public class DBCertStore extends AbstractCertStore {

	/**
	 * Name of the used tables in the database
	 *  
	 */
	protected static final String[] TABLES = { "dn_table", "certificates", "email_table" };

	/**
	 * Location of property file for JDBC drivers.
	 */
	public static final String PROPERTIES = "iaik/pki/store/certstore/db/DBCertStore.properties"; 
	
	/*- Used prepared statements */
	/**
	 * Statement to begin a transaction
	 */
	protected PreparedStatement begin_;
	/**
	 * Statement to end a transaction
	 */
	protected PreparedStatement commit_;
	/**
	 * Statement to roll back a transaction
	 */
	protected PreparedStatement rollback_;
	/**
	 * Statement to add an dn entry to the dn table
	 */
	protected PreparedStatement insertDNTable_;
	/**
	 * Statement to add an email entry to the email table
	 */
	protected PreparedStatement insertEmailTable_;
	/**
	 * Statement to add a certificate entry to the certificates table
	 */
	protected PreparedStatement insertCertificates_;
	/**
	 * Statement to check if a certificate is already in the database
	 */
	protected PreparedStatement alreadyInDB_;
	/**
	 * Statement to select dn entries from the dn table
	 */
	protected PreparedStatement selectDNTable_;
	/**
	 * Statement to select e-mail entries from e-mail table
	 */
	protected PreparedStatement selectEmailTable_;
	/**
	 * Statement to select certificate entries from certificates table
	 */
	protected PreparedStatement selectCertificates_;		
	/**
	 * Statement to delete a dn table entry
	 */
	protected PreparedStatement deleteDNTableEntry_;
	/**
	 * Statement to delete an e-mail table entry
	 */
	protected PreparedStatement deleteEmailTableEntry_;
	/**
	 * Statement to delete a certificate table entry
	 */
	protected PreparedStatement deleteCertificateTableEntry_;
	
	/**
	 * The message digest algorithm
	 */
	protected MessageDigest md_;

	/**
	 * Defines if the database should be opened or created.
	 */
	protected boolean createDB_;

	/**
	 * The parameter of that store
	 */
	protected DBCertStoreParameters params_;


	/*- JDBC connection object */
	/**
	 * The connection to the database.
	 */
	protected Connection dbConnection_;

	/**
	 * The mode in which the store is set
	 */
	protected boolean isReadOnly_;
	

    /**
     * Is database already connected.
     */
    protected boolean isConnected_ = false;
	


	/**
	 * Creates a new <code>DBCertStore</code> with the given parameters.
	 * 
	 * @param params
	 *            The parameter for this store.
	 * @throws DBCertStoreException
	 *             If the hash algorithm couldn't be initialized.
	 * @exception NullPointerException
	 *                If <code>params</code> is <code>null</code>.
	 */
	public DBCertStore(DBCertStoreParameters params, TransactionId tid)
		throws DBCertStoreException {
		if (params == null) {
			throw new NullPointerException("Parameters mustn't be null");
		}

		try {
			md_ = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			AbstractCertStore.log_.fatal(tid, "Can't get an Message Digest instance", e);
			throw new DBCertStoreException("Can't init hash", e, this.getClass().getName() + ":1");
		}

		params_ = params;
		isReadOnly_ = params.isReadOnly();
		createDB_ = false;
	}



	/**
	 * Initialise this store.
	 * 
	 * @throws DBCertStoreException
	 *             If an error occurs while accessing the database.
	 */
	protected void initialize(TransactionId tid) throws DBCertStoreException {
		try {
			try {
                // A connection that is still open is kept and statements are not prepared again. A
                // null or closed connection, or one whose state can't be queried, is replaced by a
                // new one.
                if (dbConnection_ == null) {
                    dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
				} else {
                    try {
                        if (dbConnection_.isClosed()) {
                            dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
                        } else {
                            return;
                        }
                    } catch (SQLException s) {
                        dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
                    }
				}
			} catch (Exception ex) {
				// A failed connect is reported. isConnected_ stays false, so the next public call
				// tries to connect again.
				dbConnection_ = null;
				throw new DBCertStoreException("Can't connect to database", ex, this.getClass()
					.getName()
					+ ":1");
			}

			// Tables are only created for writable stores whose subclass set createDB_. The base
			// createTables throws.
			if (!isReadOnly_ && createDB_) {
				this.createTables(dbConnection_);
			}

			/*- Create prepared statements */
			begin_ = dbConnection_.prepareStatement("BEGIN;");
			commit_ = dbConnection_.prepareStatement("COMMIT;");
			rollback_ = dbConnection_.prepareStatement("ROLLBACK;");

			// Positional inserts depend on column order: dn_table is (Subject_DN, Cert_ID) and
			// certificates is (Cert_ID, DER_Certificate). The setString and setBytes indexes below
			// follow that order.
			StringBuffer sb = new StringBuffer("INSERT INTO ");
			sb.append(TABLES[0]);
			sb.append(" VALUES ( ? , ? )");
			insertDNTable_ = dbConnection_.prepareStatement(sb.toString());

			sb = new StringBuffer("INSERT INTO ");
			sb.append(TABLES[2]);
			sb.append(" VALUES ( ? , ? )");
			insertEmailTable_ = dbConnection_.prepareStatement(sb.toString());			
			
			sb = new StringBuffer("INSERT INTO ");
			sb.append(TABLES[1]);
			sb.append(" VALUES ( ? , ? )");
			insertCertificates_ = dbConnection_.prepareStatement(sb.toString());

			// Checks for an existing entry by fingerprint in the DN table, not in the certificates
			// table.
			sb = new StringBuffer("SELECT Cert_ID FROM ");
			sb.append(TABLES[0]);
			sb.append(" WHERE Cert_ID = ?");
			alreadyInDB_ = dbConnection_.prepareStatement(sb.toString());

			sb = new StringBuffer("SELECT Cert_ID FROM ");
			sb.append(TABLES[0]);
			sb.append(" WHERE Subject_DN = ?");
			selectDNTable_ = dbConnection_.prepareStatement(sb.toString());

			sb = new StringBuffer("SELECT Cert_ID FROM ");
			sb.append(TABLES[2]);
			sb.append(" WHERE Subject_DN = ?");
			selectEmailTable_ = dbConnection_.prepareStatement(sb.toString());
						
			sb = new StringBuffer("SELECT DER_Certificate FROM ");
			sb.append(TABLES[1]);
			sb.append(" WHERE Cert_ID = ? ");
			selectCertificates_ = dbConnection_.prepareStatement(sb.toString());

			sb = new StringBuffer("DELETE FROM ");
			sb.append(TABLES[0]);
			sb.append(" WHERE Cert_ID = ? ");
			deleteDNTableEntry_ = dbConnection_.prepareStatement(sb.toString());

			sb = new StringBuffer("DELETE FROM ");
			sb.append(TABLES[2]);
			sb.append(" WHERE Cert_ID = ? ");
			deleteEmailTableEntry_ = dbConnection_.prepareStatement(sb.toString());

			sb = new StringBuffer("DELETE FROM ");
			sb.append(TABLES[1]);
			sb.append(" WHERE Cert_ID = ? ");
			deleteCertificateTableEntry_ = dbConnection_.prepareStatement(sb.toString());
						
            // Set only after every statement is prepared, so a partial failure leads to a full
            // retry on the next call.
            isConnected_ = true;

		} catch (SQLException e) {
            isConnected_ = false;
			// The connection is dropped too, so the next call does not return early on it but
			// connects and prepares every statement again.
			try {
				dbConnection_.close();
			} catch (SQLException e1) {
				// the connection is dropped anyway
			}
			dbConnection_ = null;
			log_.error(tid, "Cannot access database", e);
			throw new DBCertStoreException("Can't connect to database", e, this.getClass()
				.getName()
				+ ":1");
		}
	}

	/**
	 * Creates the necessary tables. This method should be overloaded to
	 * implement needed DBMS specific actions.
	 * 
	 * @throws SQLException If an error occurs at table creation.
	 */
	protected void createTables(Connection con) throws SQLException {
		throw new PKIRuntimeException("Not implemented for this database type", null, this
			.getClass()
			.getName()
			+ ":1");
	}

	/**
	 * Hashing method.
	 * 
	 * @param dn
	 *            DN as string.
	 * @returns an hex string.
	 *  
	 */
	protected synchronized String createDN(String dn) {
		// Uses the platform default charset, so a subject with non-ASCII characters only matches
		// rows written under the same default. digest() also resets md_, and the method is
		// synchronized because all callers share that one instance.
		return hashToString(md_.digest(dn.getBytes()));
	}

	/**
	 * Hashing method.
	 * 
	 * @param hash
	 *            The hash to be converted to a string.
	 * @returns an hex string.
	 *  
	 */
	protected static String hashToString(byte[] hash) {
		// With two characters per byte, a 20-byte SHA-1 value becomes 40 characters, the width of
		// the CHAR(40) key columns.
		return Util.toString(hash, 0, hash.length, "");
	}

	/**
	 * {@inheritDoc}
	 */
	public CertStoreParameters getParameters() {
		return params_;
	}

	/**
	 * {@inheritDoc}
	 */
	public X509Certificate[] getCertificates(CertSelector selector, TransactionId tid) throws CertStoreException {
		if (selector == null) {
			throw new NullPointerException("SubjectDNCertSelector must not be null");
		}
		
		
		synchronized (this) {

			// Connects lazily on first use, or again after an earlier failure cleared
			// isConnected_.
			if (!isConnected_) {
				this.initialize(tid);
			}
		
			ArrayList results = new ArrayList();
			Name subjectDN = null;

			try {
                subjectDN = (Name) selector.getSelector(tid);
            } catch (ClassCastException cce) {
                throw new CertStoreException("Can't get certificate. Cert selector does not return a Name object.", cce, this.getClass().getName() + ":3");
            }

			ResultSet rs = null;
			ResultSet certResult = null;
			try {
				// The lookup key is the hash of the RFC 2253 subject string, so the selector's
				// Name must render exactly like the stored certificate's subject.
				String dn = createDN(subjectDN.getRFC2253String());
				selectDNTable_.setString(1, dn);
				rs = selectDNTable_.executeQuery();
	
				while (rs.next()) {
					String id = rs.getString("Cert_ID");
					selectCertificates_.setString(1, id);
					certResult = selectCertificates_.executeQuery();
	
					// A DN row without a matching certificate row is logged and skipped rather
					// than failing the whole query.
					if (certResult.next()) {
						X509Certificate cert = new X509Certificate(certResult.getBytes("DER_Certificate"));
						// The DN hash only narrows the candidates. The selector makes the final
						// decision on each decoded certificate.
						if (selector.matches(cert, tid)) {
							results.add(cert);
						}
					} else {
						AbstractCertStore.log_.error(null, "database inconsistency", null);
					}
					certResult.close();
				}
				rs.close();		
			} catch (Exception e) {
                // Any failure forces a reconnect check on the next call.
                isConnected_ = false;
                throw new DBCertStoreException("Can't get certificate", e, this.getClass().getName() + ":3");
			} finally {
				// Closes the result sets that a failure left open; closing one again does nothing.
				try {
					if (certResult != null) {
						certResult.close();
					}
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
					// nothing more to release
				}
			}

			X509Certificate[] ret = new X509Certificate[results.size()];
			return (X509Certificate[]) results.toArray(ret);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void storeCertificate(X509Certificate cert, TransactionId tid) throws CertStoreException {
		synchronized (this) {

			if (cert == null) {
				throw new NullPointerException("Argument \"cert\" must not be null.");
			}

			// Checked before initialize, so a read-only store never opens a connection just to
			// reject a write.
			if (isReadOnly_) {
				throw new DBCertStoreException("Can't store to read only DB", null, this.getClass()
					.getName()
					+ ":3");
			}						

			if (!isConnected_) {
				this.initialize(tid);
			}			

			try {
                
				byte[] hash = cert.getFingerprintSHA();
				String sha1 = hashToString(hash);
	
				alreadyInDB_.setString(1, sha1);
				ResultSet rs = alreadyInDB_.executeQuery();
	
				// A certificate already stored, keyed by its SHA-1 fingerprint, is silently
				// ignored, so repeated stores of the same certificate have no effect.
				if (rs.next()) {
					AbstractCertStore.log_.debug(tid, "Certificate: " + hashToString(cert.getFingerprintSHA())
						+ " already in db", null);
					rs.close();
					return;
				}
				rs.close();
	
				// Subject_DN holds the hash of the subject, while Cert_ID holds the fingerprint of
				// the whole certificate.
				insertDNTable_.setString(1, createDN(((Name) cert.getSubjectDN()).getRFC2253String()));
				insertDNTable_.setString(2, sha1);
				
				// BEGIN runs after the parameters are bound, so the DN row and the certificate row
				// are written inside one transaction that ends at COMMIT, or at ROLLBACK when a
				// step fails.
				begin_.execute();
				insertDNTable_.execute();
	
				insertCertificates_.setString(1, sha1);
				insertCertificates_.setBytes(2, cert.toByteArray());
				insertCertificates_.execute();
								
				commit_.execute();
			} catch (Exception e) {
                isConnected_ = false;
				try {
					// Ends the transaction that BEGIN opened, so a later COMMIT does not write the
					// DN row of this failed store.
					rollback_.execute();
				} catch (SQLException e1) {
					// the failure to store is what the caller is told
				}
                throw new DBCertStoreException("Can't store certificate", e, this.getClass().getName() + ":2");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUniqueID() {
		return params_.getJDBCUrl();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isReadOnly() {
		return isReadOnly_;
	}


	/**
	 * Removes a certificate from the database.
	 * @return <code>true</code> if the certificate could be removed, <code>false</code> otherwise.
	 */
	protected boolean removeCertificate(X509Certificate cert, TransactionId tid) throws CertStoreException {
		synchronized (this) {
			if (!isConnected_) {
				this.initialize(tid);
			}		
		
			// Rows are located by the same fingerprint key that storeCertificate writes.
			String hashString = hashToString(cert.getFingerprintSHA());

			try {
				alreadyInDB_.setString(1, hashString);
				ResultSet rs = alreadyInDB_.executeQuery();

				if (rs.next()) {
					
					AbstractCertStore.log_.debug(tid, "Deleting dn entry", null);
					deleteDNTableEntry_.setString(1, hashString);
					// The DN row is deleted before the certificate row.
					deleteDNTableEntry_.executeUpdate();

					AbstractCertStore.log_.debug(tid, "Deleting certificate entry", null);
					deleteCertificateTableEntry_.setString(1, hashString);
					deleteCertificateTableEntry_.executeUpdate();

					rs.close();
								
				} else {
					AbstractCertStore.log_.info(tid, "Certificate not in DB", null);
					rs.close();
					return false;
				}
			} catch (SQLException sqle) {
				isConnected_ = false;
				throw new CertStoreException("Can't remove certificate from db", sqle, this.getClass().getName() + ":5");
			}

			return true;
		}
	}

}
