/*
 * Completes public keys along a path (RFC 5280, section 6.1.4 (d)-(f)): a DSA or EC key without
 * domain parameters inherits those of the working key of its issuer, and the trust anchor's key
 * may take its parameters from the validation configuration. Keys are tested through the JDK key
 * interfaces (the toolkit's DSA key implements them); a key that cannot be completed stays as it
 * is, and its signatures then fail to verify.
 */
package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;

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
    PublicKey key = trustAnchor.getPublicKey();
    if (!lacksParams(key)) {
      return key;
    }
    log_.debug(tid, "Trust anchor key without parameters", null);
    AlgorithmParameterSpec params = configuration.getPublicKeyParamsAsSpec(trustAnchor);
    if (params == null) {
      java.security.cert.X509Certificate paramsCert =
          configuration.getPublicKeyParamsAsCert(trustAnchor);
      if (paramsCert != null) {
        params = getParams(paramsCert.getPublicKey());
      }
    }
    if (params == null) {
      log_.warn(tid, "No parameters configured for the trust anchor key", null);
      return key;
    }
    try {
      PublicKey completed = complete(key, params);
      if (completed == null) {
        throw new ValidationException("Configured parameters do not fit the trust anchor key",
            null, KeyHandler.class.getName() + ":1");
      }
      return completed;
    } catch (GeneralSecurityException e) {
      throw new ValidationException("Cannot complete the trust anchor key", e,
          KeyHandler.class.getName() + ":2");
    }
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
    if (!lacksParams(subjectKey)) {
      return subjectKey;
    }
    AlgorithmParameterSpec params = getParams(previousWorkingKey);
    if (params != null) {
      try {
        PublicKey completed = complete(subjectKey, params);
        if (completed != null) {
          log_.debug(tid, "Key parameters inherited from the issuer", null);
          return completed;
        }
      } catch (GeneralSecurityException e) {
        log_.warn(tid, "Cannot inherit key parameters", e);
      }
    }
    log_.info(tid, "Key without parameters and none to inherit", null);
    return subjectKey;
  }

  // ---------------------------------------------------------------------------

  /**
   * Tells whether a DSA or EC key lacks its domain parameters.
   */
  private static boolean lacksParams(PublicKey key) {
    if (key instanceof DSAPublicKey) {
      return ((DSAPublicKey) key).getParams() == null;
    }
    if (key instanceof ECPublicKey) {
      return ((ECPublicKey) key).getParams() == null;
    }
    return false;
  }

  /**
   * Returns the DSA or EC domain parameters of a key, or null.
   */
  private static AlgorithmParameterSpec getParams(PublicKey key) {
    if (key instanceof DSAPublicKey) {
      DSAParams p = ((DSAPublicKey) key).getParams();
      return (p == null) ? null : new DSAParameterSpec(p.getP(), p.getQ(), p.getG());
    }
    if (key instanceof ECPublicKey) {
      return ((ECPublicKey) key).getParams();
    }
    return null;
  }

  /**
   * Rebuilds a key with the given parameters; null if key and parameters are of different
   * algorithms.
   */
  private static PublicKey complete(PublicKey key, AlgorithmParameterSpec params)
      throws GeneralSecurityException {
    if (key instanceof DSAPublicKey && params instanceof DSAParams) {
      DSAParams p = (DSAParams) params;
      return KeyFactory.getInstance("DSA").generatePublic(
          new DSAPublicKeySpec(((DSAPublicKey) key).getY(), p.getP(), p.getQ(), p.getG()));
    }
    if (key instanceof ECPublicKey && params instanceof ECParameterSpec) {
      return KeyFactory.getInstance("EC").generatePublic(
          new ECPublicKeySpec(((ECPublicKey) key).getW(), (ECParameterSpec) params));
    }
    return null;
  }
}
