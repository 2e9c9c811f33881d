/*
 * Completes public keys along a path (RFC 5280, section 6.1.4 (d)-(f)): a DSA or EC key without
 * domain parameters inherits those of the working key of its issuer, and the trust anchor's key
 * may take its parameters from the validation configuration.
 */
package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Inheritance of public key parameters.
 */
class KeyHandler {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Not to be instantiated.
   */
  private KeyHandler() {
  }

  /**
   * Returns the working key to start the path with: the trust anchor's key, with the parameters
   * of the configuration (getPublicKeyParamsAsSpec / getPublicKeyParamsAsCert) if it has none.
   *
   * @param trustAnchor the trust anchor
   * @param configuration the validation configuration
   * @param tid the transaction id for logging
   * @return the initial working key
   * @throws ValidationException if the key cannot be completed
   */
  static PublicKey getInitKey(X509Certificate trustAnchor, ValidationConfiguration configuration,
      TransactionId tid) throws ValidationException {
    // TODO(issue 5, path validation): complete a DSA/EC anchor key without parameters from the
    // configuration; until then the anchor's key is returned as it is.
    return trustAnchor.getPublicKey();
  }

  /**
   * Returns the working key for a certificate: its own key, or, if that is a DSA or EC key
   * without parameters of the same algorithm as the previous working key, its own key with the
   * previous key's parameters.
   *
   * @param subjectKey the key of the certificate
   * @param previousWorkingKey the working key of its issuer
   * @param tid the transaction id for logging
   * @return the new working key
   */
  static PublicKey getKey(PublicKey subjectKey, PublicKey previousWorkingKey, TransactionId tid) {
    // TODO(issue 5, path validation): inherit DSA/EC parameters (test as
    // AbstractCertificateStatusChecker.checkParams); until then the subject key is returned.
    return subjectKey;
  }
}
