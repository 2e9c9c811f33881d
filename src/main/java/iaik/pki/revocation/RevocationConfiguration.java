package iaik.pki.revocation;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

public interface RevocationConfiguration {

  /**
   * Get alternative distribution points for the given certificate.
   *
   * @param targetCertificate
   *   The certificate whose distribution points should be checked.
   *
   * @param issuerCertificate
   *   The issuer certificate of the concerned certificate.
   *
   * @param referenceTime
   *   The time of which the concerned certificate status should be retrieved.
   *
   * @return
   *   A set of {@link DistributionPoint} instances.
   */
  Set getAlternativeDistributionPoints(X509Certificate targetCertificate, X509Certificate issuerCertificate,
      Date referenceTime);

  /**
   * Specifies whether a downloaded revocation structure should be archived.
   *
   * @param type
   *   A String representing the service type.
   *
   * @param url
   *   A String representing a service url.
   *
   * @return
   *   true if the revocation structure should be archived.
   */
  boolean archiveRevocationInfo(String type, String url);

}
