/*
 * The profile a PKIModule validates by: it names the trust store that holds the trust anchors,
 * carries the validation and revocation profiles, and says whether path construction may fetch
 * issuers through the authority info access extension and store the certificates it fetches.
 * DefaultPKIProfile implements it and returns itself as validation and revocation profile.
 */
package iaik.pki;

import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * The settings a {@link PKIModule} validates a certificate with.
 */
public interface PKIProfile {

  /**
   * Returns the profile of the trust store whose certificates are the trust anchors.
   *
   * @return the trust store profile, never <code>null</code>
   */
  TrustStoreProfile getTrustStoreProfile ();

  /**
   * Returns the settings of the path validation (initial policy set, policy and name
   * constraints processing, revocation checking on or off).
   *
   * @return the validation profile
   */
  ValidationProfile getValidationProfile ();

  /**
   * Returns the settings of the revocation checking (service order, maximum ages, OCSP hash).
   *
   * @return the revocation profile
   */
  RevocationProfile getRevocationProfile ();

  /**
   * Tells whether certificates fetched during path construction are stored in the writeable
   * cert store.
   *
   * @return true if fetched certificates are added automatically
   */
  boolean autoAddCertificates ();

  /**
   * Tells whether path construction may fetch issuer certificates through the authority info
   * access extension (caIssuers).
   *
   * @return true if the authority info access extension is used
   */
  boolean useAuthorityInfoAccess ();
}
