/*
 * The certification path constructor that PathConstructionFactory hands out. It walks from the
 * target up, issuer by issuer, until it reaches a certificate of the trust store, and returns
 * every chain it finds, each element wrapped as a CertIssuer of its own.
 */
package iaik.pki.pathconstruction;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.truststore.TrustStore;
import iaik.x509.X509Certificate;

import java.util.List;

/**
 * Default {@link CertPathConstructor} implementation.
 */
public class DefaultCertPathConstructor implements CertPathConstructor {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** Timeout in milliseconds for fetching certificates over the network. */
  protected int timeout_ = 120000;

  /**
   * Creates a path constructor with the default timeout of 120000 ms.
   */
  public DefaultCertPathConstructor() {
  }

  // ---------------------------------------------------------------------------

  /**
   * @see CertPathConstructor#setTimeout(int)
   */
  public void setTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout must not be negative.");
    }
    timeout_ = timeout;
    // TODO(issue 6, start): also hand the timeout to CertIssuerFinder.getInstance().setTimeout
    // (a process-wide singleton) before fetching by AIA.
  }

  /**
   * @see CertPathConstructor#constructPaths(X509Certificate, X509Certificate[], TrustStore,
   *      CertInfoStore, boolean, boolean, TransactionId)
   */
  public List constructPaths(X509Certificate target, X509Certificate[] userCAs,
      TrustStore trustStore, CertInfoStore store, boolean useAIA, boolean autoAdd,
      TransactionId tid) throws PKIException {
    // TODO(issue 6, start): from the target up to a certificate for which
    // trustStore.isCertificateTrusted is true; issuers by subject DN (and AKI = SKI) from userCAs,
    // store.getCertInfoBySubjectDN and, if useAIA, CertIssuerFinder.getInstance().getCertificate;
    // with autoAdd store fetched certs in store.getWriteableCertStore(tid); guard against loops
    // and excessive depth; every element a fresh CertIssuer (store.createCertIssuer).
    throw new UnsupportedOperationException("not yet implemented");
  }
}
