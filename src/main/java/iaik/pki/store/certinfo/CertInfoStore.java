/*
 * The view of path construction and validation on all configured cert stores, in their
 * configured order. It finds certificates by subject, hands out the store that new certificates
 * are written to, and wraps certificates from elsewhere (user intermediates, AIA downloads) as
 * CertIssuers that belong to it.
 */
package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

/**
 * Combines the configured {@link CertStore}s.
 */
public interface CertInfoStore {

  /**
   * Returns the certificates with the given subject name from all configured cert stores, in
   * the order of the stores. Errors of single stores are logged and skipped.
   *
   * @param subjectDN the subject name to look for
   * @param all true to return every certificate with that subject from all stores
   *          (RevocationTrustProfileImpl passes true), false to stop at the first store that has
   *          one
   * @param tid the transaction id for logging
   * @return the found certificates, each a {@link CertIssuer}; never null, empty if none
   */
  public CertInfo[] getCertInfoBySubjectDN(Name subjectDN, boolean all, TransactionId tid);

  /**
   * Returns the store new certificates are written to: the first configured cert store that is
   * not read-only.
   *
   * @param tid the transaction id for logging
   * @return the writeable cert store
   * @throws CertInfoStoreException if every configured store is read-only
   */
  public CertStore getWriteableCertStore(TransactionId tid) throws CertInfoStoreException;

  /**
   * Wraps a certificate that comes from no configured store (a user intermediate, a downloaded
   * issuer) as a new CertIssuer of this store. Every call returns a new object.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return a new CertIssuer with status {@link CertIssuer#NOT_CHECKED}
   */
  public CertIssuer createCertIssuer(X509Certificate cert, TransactionId tid);
}
