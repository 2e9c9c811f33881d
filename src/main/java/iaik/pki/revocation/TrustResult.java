/*
 * The answer of a RevocationTrustProfile: whether a CRL issuer or OCSP responder is trusted, the
 * key to verify its signature with, and the revocation information gathered while validating it.
 */
package iaik.pki.revocation;

import java.security.PublicKey;
import java.util.Collection;

/**
 * Result of a trust decision on a CRL issuer or OCSP responder.
 */
public interface TrustResult {

  /**
   * Tells whether the issuer or responder is trusted.
   *
   * @return true if trusted
   */
  public boolean isCertificateTrusted();

  /**
   * Returns the key to verify the CRL or OCSP response with.
   *
   * @return the public key, or null if not trusted
   */
  public PublicKey getPublicKey();

  /**
   * Returns the revocation information gathered while validating the issuer or responder.
   *
   * @return the revocation infos, never null
   */
  public Collection getRevocationInfoList();
}
