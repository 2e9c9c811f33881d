/*
 * A caching wrapper around a trust store whose lookups are costly (the db2 trust store): it
 * remembers the answers of isCertificateTrusted and the trusted set and forgets them when a
 * certificate is added or removed through it.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Set;

/**
 * A {@link TrustStore} that caches another one.
 */
public class TrustStoreCache implements TrustStore {

  /** The wrapped store. */
  protected TrustStore delegate_;

  /**
   * Constructor.
   *
   * @param delegate the store to cache; must not be null
   */
  public TrustStoreCache(TrustStore delegate) {
    if (delegate == null) {
      throw new NullPointerException("Trust store must not be null.");
    }
    delegate_ = delegate;
  }

  /**
   * Returns the wrapped store.
   *
   * @return the wrapped store
   */
  public TrustStore getDelegate() {
    return delegate_;
  }

  // TODO(issue 3, stores): cache isCertificateTrusted answers and the trusted set (for instance
  // keyed by ByteArrayKey of the fingerprint) and invalidate on add/remove; until then every call
  // is passed on unchanged.

  /**
   * @see TrustStore#isCertificateTrusted(X509Certificate, TransactionId)
   */
  public boolean isCertificateTrusted(X509Certificate cert, TransactionId tid) {
    return delegate_.isCertificateTrusted(cert, tid);
  }

  /**
   * @see TrustStore#getTrustedCertificates(TransactionId)
   */
  public Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
    return delegate_.getTrustedCertificates(tid);
  }

  /**
   * @see TrustStore#addCertificate(X509Certificate, TransactionId)
   */
  public boolean addCertificate(X509Certificate cert, TransactionId tid)
      throws TrustStoreException {
    return delegate_.addCertificate(cert, tid);
  }

  /**
   * @see TrustStore#removeCertificate(X509Certificate, TransactionId)
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId tid)
      throws TrustStoreException {
    return delegate_.removeCertificate(cert, tid);
  }
}
