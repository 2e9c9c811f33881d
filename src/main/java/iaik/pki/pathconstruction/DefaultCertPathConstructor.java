/*
 * The certification path constructor that PathConstructionFactory hands out. It walks from the
 * target up, issuer by issuer, until it reaches a certificate of the trust store, and returns
 * every chain it finds, each element wrapped as a CertIssuer of its own. Issuers are the
 * certificates whose subject is the issuer name of the certificate above and whose subject key
 * identifier, where both sides have one, is the authority key identifier of that certificate. They
 * are looked up in the trust store, the user's intermediates and the cert info store; when these
 * lead to no trust anchor and authority info access is allowed, through CertIssuerFinder.
 */
package iaik.pki.pathconstruction;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.certretriever.CertIssuerFinder;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.truststore.TrustStore;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Default {@link CertPathConstructor} implementation.
 */
public class DefaultCertPathConstructor implements CertPathConstructor {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The longest path built, counting target and trust anchor; guards against endless paths. */
  protected static final int MAX_PATH_LENGTH = 20;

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
    timeout_ = timeout;
  }

  /**
   * @see CertPathConstructor#constructPaths(X509Certificate, X509Certificate[], TrustStore,
   *      CertInfoStore, boolean, boolean, TransactionId)
   */
  public List constructPaths(X509Certificate target, X509Certificate[] userCAs,
      TrustStore trustStore, CertInfoStore store, boolean useAIA, boolean autoAdd,
      TransactionId tid) throws PKIException {
    List chains = new ArrayList();
    List path = new ArrayList();
    path.add(target);
    extend(path, userCAs, trustStore, store, useAIA, autoAdd, chains, tid);
    return chains;
  }

  // ---------------------------------------------------------------------------

  /**
   * Extends the path by every issuer of its last certificate, depth first, and adds each chain
   * that reaches a trust anchor to chains.
   *
   * @param path the certificates from the target up, changed during the call and restored
   * @param chains the found chains, lists of new CertIssuers
   */
  protected void extend(List path, X509Certificate[] userCAs, TrustStore trustStore,
      CertInfoStore store, boolean useAIA, boolean autoAdd, List chains, TransactionId tid)
      throws PKIException {
    X509Certificate cert = (X509Certificate) path.get(path.size() - 1);
    if (trustStore.isCertificateTrusted(cert, tid)) {
      List chain = new ArrayList(path.size());
      for (int i = 0; i < path.size(); i++) {
        chain.add(store.createCertIssuer((X509Certificate) path.get(i), tid));
      }
      chains.add(chain);
      return;
    }
    if (path.size() >= MAX_PATH_LENGTH) {
      log_.debug(tid, "Path too long, given up at " + cert.getSubjectDN() + ".", null);
      return;
    }

    List candidates = new ArrayList(trustStore.getTrustedCertificates(tid));
    if (userCAs != null) {
      candidates.addAll(Arrays.asList(userCAs));
    }
    CertInfo[] infos = store.getCertInfoBySubjectDN(cert.getIssuerDN(), true, tid);
    for (int i = 0; i < infos.length; i++) {
      candidates.add(infos[i].getCertificate(tid));
    }
    int found = chains.size();
    List tried = new ArrayList();
    for (Iterator it = candidates.iterator(); it.hasNext();) {
      X509Certificate issuer = (X509Certificate) it.next();
      if (!tried.contains(issuer) && isIssuer(issuer, cert, tid) && !path.contains(issuer)) {
        tried.add(issuer);
        path.add(issuer);
        extend(path, userCAs, trustStore, store, useAIA, autoAdd, chains, tid);
        path.remove(path.size() - 1);
      }
    }

    if (chains.size() == found && useAIA) {
      CertIssuerFinder finder = CertIssuerFinder.getInstance();
      finder.setTimeout(timeout_);
      X509Certificate issuer = finder.getCertificate(cert, tid);
      if (issuer != null && !tried.contains(issuer) && isIssuer(issuer, cert, tid)
          && !path.contains(issuer)) {
        log_.debug(tid, "Issuer " + issuer.getSubjectDN() + " fetched by AIA.", null);
        if (autoAdd) {
          try {
            store.getWriteableCertStore(tid).storeCertificate(issuer, tid);
          } catch (PKIException e) {
            log_.warn(tid, "Cannot store fetched certificate " + issuer.getSubjectDN() + ".", e);
          }
        }
        path.add(issuer);
        extend(path, userCAs, trustStore, store, useAIA, autoAdd, chains, tid);
        path.remove(path.size() - 1);
      }
    }
  }

  /**
   * Tells whether a certificate may be the issuer of another: its subject is the other's issuer
   * name, and its subject key identifier, where both have one, is the other's authority key
   * identifier.
   *
   * @param issuer the possible issuer
   * @param cert the issued certificate
   * @return true if the names and key identifiers match
   */
  protected boolean isIssuer(X509Certificate issuer, X509Certificate cert, TransactionId tid) {
    if (!issuer.getSubjectDN().equals(cert.getIssuerDN())) {
      return false;
    }
    try {
      AuthorityKeyIdentifier aki =
          (AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
      SubjectKeyIdentifier ski =
          (SubjectKeyIdentifier) issuer.getExtension(SubjectKeyIdentifier.oid);
      return aki == null || aki.getKeyIdentifier() == null || ski == null
          || Arrays.equals(aki.getKeyIdentifier(), ski.get());
    } catch (X509ExtensionInitException e) {
      log_.debug(tid, "Cannot read key identifiers, matching by name only.", e);
      return true;
    }
  }
}
