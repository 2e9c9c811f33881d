/*
 * A caching wrapper around a trust store whose lookups are costly (the db2 trust store): it
 * remembers the certificates isCertificateTrusted found trusted, by fingerprint, and forgets one
 * when it is removed through it. A "not trusted" answer is not kept, since the wrapped store also
 * answers false on errors.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Hashtable;
import java.util.Set;

/**
 * A {@link TrustStore} that caches another one.
 */
public class TrustStoreCache implements TrustStore {

  /** The wrapped store. */
  protected TrustStore delegate_;

  /** The certificates found trusted, ByteArrayKey of the SHA-1 fingerprint to the certificate. */
  protected Hashtable trusted_ = new Hashtable();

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
   * @see TrustStore#isCertificateTrusted(X509Certificate, TransactionId)
   */
  public boolean isCertificateTrusted(X509Certificate cert, TransactionId tid) {
    ByteArrayKey key = new ByteArrayKey(cert.getFingerprintSHA());
    if (trusted_.containsKey(key)) {
      return true;
    }
    boolean trusted = delegate_.isCertificateTrusted(cert, tid);
    if (trusted) {
      trusted_.put(key, cert);
    }
    return trusted;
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
    trusted_.remove(new ByteArrayKey(cert.getFingerprintSHA()));
    return delegate_.removeCertificate(cert, tid);
  }
}
