/*
 * The configuration side of path validation: the chaining mode to use for a trust anchor and the
 * public key parameters to complete a trust anchor key that inherits its DSA or EC parameters.
 * DefaultPKIConfiguration implements it with the JDK certificate type.
 */
package iaik.pki.pathvalidation;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Configuration of path validation.
 */
public interface ValidationConfiguration {

  /**
   * Returns the chaining mode for chains ending in a trust anchor.
   *
   * @param trustAnchor the trust anchor
   * @return a mode of {@link ChainingModes#ALL}
   */
  public String getChainingMode(X509Certificate trustAnchor);

  /**
   * Returns the key parameters for a trust anchor whose key has none.
   *
   * @param trustAnchor the trust anchor
   * @return the parameters, or null
   */
  public AlgorithmParameterSpec getPublicKeyParamsAsSpec(X509Certificate trustAnchor);

  /**
   * Returns a certificate whose key carries the parameters for a trust anchor whose key has none.
   *
   * @param trustAnchor the trust anchor
   * @return the certificate, or null
   */
  public X509Certificate getPublicKeyParamsAsCert(X509Certificate trustAnchor);
}
