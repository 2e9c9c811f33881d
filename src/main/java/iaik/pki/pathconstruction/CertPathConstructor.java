/*
 * Builds candidate certification paths from a target certificate up to a trust anchor of a trust
 * store. PKIFactory creates one per PKIModule through PathConstructionFactory and sets its
 * timeout; PKIModuleImpl asks it for the chains it then validates one after the other.
 */
package iaik.pki.pathconstruction;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.truststore.TrustStore;
import iaik.x509.X509Certificate;

import java.util.List;

/**
 * Constructs certification paths.
 */
public interface CertPathConstructor {

  /**
   * Sets the timeout for fetching certificates over the network (authority info access).
   *
   * @param timeout the timeout in milliseconds, not negative; 0 means no timeout
   */
  public void setTimeout(int timeout);

  /**
   * Constructs the candidate certification paths of a certificate.
   * <p>
   * Each element of the returned list is one chain: a <code>List</code> of
   * {@link iaik.pki.store.certinfo.CertIssuer} objects, a fresh object for every element, with the
   * target certificate at index 0 and a certificate of the trust store last. A chain of size 1
   * means that the target itself is trusted. This is the form
   * <code>Validator.validateChain</code> takes. Issuers are found by subject (and authority key
   * identifier where there is one) in the trust store, in the user's intermediates, in the cert
   * info store and, when allowed, through the authority info access extension.
   *
   * @param target the certificate to build paths for
   * @param userCAs further CA certificates given by the user, or null
   * @param trustStore the trust store whose certificates are the trust anchors
   * @param store the cert info store to look issuers up in
   * @param useAIA whether issuers may be fetched through the authority info access extension
   * @param autoAdd whether fetched certificates are stored in the writeable cert store of
   *          <code>store</code>
   * @param tid the transaction id for logging
   * @return the candidate chains, best first; empty if no path to a trust anchor exists
   * @throws PKIException on an internal error (store access, for instance)
   */
  public List constructPaths(X509Certificate target, X509Certificate[] userCAs,
      TrustStore trustStore, CertInfoStore store, boolean useAIA, boolean autoAdd,
      TransactionId tid) throws PKIException;
}
