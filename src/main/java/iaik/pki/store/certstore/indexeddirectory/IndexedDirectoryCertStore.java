/*
 * A cert store in a directory, like the directory cert store, with an index that maps subject
 * names (and fingerprints) to the certificate files, so that a search reads only the files it
 * needs. Type "indexeddirectory".
 */
package iaik.pki.store.certstore.indexeddirectory;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.x509.X509Certificate;

/**
 * A directory based cert store with an index.
 */
public class IndexedDirectoryCertStore extends AbstractCertStore {

  /** The parameters of this store. */
  protected IndexedDirectoryCertStoreParameters params_;

  /**
   * Opens (or, if allowed, creates) the store in the parameters' root directory.
   *
   * @param params the parameters; must not be null
   * @param transactionId the transaction id for logging
   * @throws CertStoreException if the directory or its index cannot be used
   */
  public IndexedDirectoryCertStore(IndexedDirectoryCertStoreParameters params,
      TransactionId transactionId) throws CertStoreException {
    if (params == null) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }
    params_ = params;
    // TODO(issue 3, stores): check type "indexeddirectory", create the root if createNew and not
    // read-only, check read/write access, load or build the index (gaps-stores.md J3).
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#getCertificates(CertSelector, TransactionId)
   */
  public X509Certificate[] getCertificates(CertSelector selector, TransactionId transactionId)
      throws CertStoreException {
    // TODO(issue 3, stores): look the selector's subject Name up in the index, read those files,
    // return those that selector.matches.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#storeCertificate(X509Certificate, TransactionId)
   */
  public void storeCertificate(X509Certificate cert, TransactionId transactionId)
      throws CertStoreException {
    // TODO(issue 3, stores): refuse when read-only; write the file and update the index.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Removes one certificate.
   *
   * @param cert the certificate
   * @param transactionId the transaction id for logging
   * @return true if the certificate was in the store
   * @throws CertStoreException if the store cannot be changed
   */
  protected boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
      throws CertStoreException {
    // TODO(issue 3, stores): refuse when read-only; delete the file and its index entry.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#getParameters()
   */
  public CertStoreParameters getParameters() {
    return params_;
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#isReadOnly()
   */
  public boolean isReadOnly() {
    return params_.isReadOnly();
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#getUniqueID()
   */
  public String getUniqueID() {
    return params_.getId();
  }
}
