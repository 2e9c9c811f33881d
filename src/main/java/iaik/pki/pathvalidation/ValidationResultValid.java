/*
 * The view of a valid path validation result: the working public key at the end of the path (the
 * target's key, with inherited parameters) and the certificates of the path.
 */
package iaik.pki.pathvalidation;

import java.security.PublicKey;
import java.util.List;

/**
 * Result of a path validation with the key and the path.
 */
public interface ValidationResultValid extends ValidationResult {

  /**
   * Returns the public key of the target certificate, its parameters completed.
   *
   * @return the public key, may be null for invalid results
   */
  public PublicKey getPublicKey();

  /**
   * Returns the certificates of the path.
   *
   * @return iaik.x509.X509Certificate objects, the target at index 0 and its issuer at index 1
   */
  public List getCertificateChain();
}
