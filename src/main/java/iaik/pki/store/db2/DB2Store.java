/*
 * Storage of certificates and of their trust per trust store profile in one database, shared by
 * the db2 cert store and the db2 trust store of the same JDBC URL (DB2StoreFactory keeps one per
 * URL). Certificates are identified by the hex SHA-1 fingerprint that getCertificateId returns.
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * A database of certificates and trust flags.
 */
public interface DB2Store {

  /**
   * Returns the certificates with a given e-mail address.
   *
   * @param email the e-mail address
   * @param tid the transaction id for logging
   * @return the certificates, or null if searching by e-mail is not supported (the caller then
   *         searches by subject)
   * @throws DB2StoreException on a database error
   */
  public X509Certificate[] getCertificatesByEmail(String email, TransactionId tid)
      throws DB2StoreException;

  /**
   * Returns the certificates with a given subject name.
   *
   * @param subjectDN the subject name in RFC 2253 form
   * @param tid the transaction id for logging
   * @return the certificates, never null
   * @throws DB2StoreException on a database error
   */
  public X509Certificate[] getCertificatesByDN(String subjectDN, TransactionId tid)
      throws DB2StoreException;

  /**
   * Stores a certificate; storing one already present does nothing.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @throws DB2StoreException on a database error
   */
  public void storeCertificate(X509Certificate cert, TransactionId tid) throws DB2StoreException;

  /**
   * Removes a certificate.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return true if the certificate was stored
   * @throws DB2StoreException on a database error
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId tid)
      throws DB2StoreException;

  /**
   * Returns the id under which a certificate is stored: the hex SHA-1 fingerprint, 40 characters.
   *
   * @param cert the certificate
   * @return the id
   */
  public String getCertificateId(X509Certificate cert);

  /**
   * Tells whether a certificate is trusted by a trust store profile.
   *
   * @param certId the id of the certificate
   * @param profileId the id of the trust store profile
   * @param tid the transaction id for logging
   * @return true if trusted
   * @throws DB2StoreException on a database error
   */
  public boolean isCertificateTrusted(String certId, int profileId, TransactionId tid)
      throws DB2StoreException;

  /**
   * Returns the certificates a trust store profile trusts.
   *
   * @param profileId the id of the trust store profile
   * @param tid the transaction id for logging
   * @return the certificates, never null
   * @throws DB2StoreException on a database error
   */
  public X509Certificate[] getTrustedCertificates(int profileId, TransactionId tid)
      throws DB2StoreException;

  /**
   * Marks a stored certificate as trusted by a trust store profile.
   *
   * @param certId the id of the certificate
   * @param profileId the id of the trust store profile
   * @param tid the transaction id for logging
   * @throws DB2StoreException on a database error
   */
  public void setTrustedCertificate(String certId, int profileId, TransactionId tid)
      throws DB2StoreException;

  /**
   * Removes the trust of a trust store profile in a certificate; the certificate stays stored.
   *
   * @param certId the id of the certificate
   * @param profileId the id of the trust store profile
   * @param tid the transaction id for logging
   * @throws DB2StoreException on a database error
   */
  public void setCertificateUntrusted(String certId, int profileId, TransactionId tid)
      throws DB2StoreException;
}
