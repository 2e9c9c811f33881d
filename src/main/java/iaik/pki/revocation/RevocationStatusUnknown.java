/*
 * An unknown revocation status, with the reason why it is unknown. The reasons are string
 * literals; DefaultCertificateStatusChecker compares "CertificateOnHold" with ==.
 */
package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A revocation status "Unknown" with its reason.
 */
public interface RevocationStatusUnknown extends RevocationStatus {

  /** No service of the profile's service order could be used. */
  public final static String NO_SERVICE_CONFIGURED = "NoServiceConfigured";

  /** The revocation information could not be obtained. */
  public final static String SERVICE_UNAVAILABLE = "ServiceUnavailable";

  /** No particular reason (the information was not trusted or not complete, for instance). */
  public final static String UNSPECIFIED = "Unspecified";

  /** The certificate is on hold. */
  public final static String CERTIFICATE_ON_HOLD = "CertificateOnHold";

  /** The revocation information was contradictory or could not be read. */
  public final static String SERVICE_ERROR = "ServiceError";

  /** The service does not know the certificate. */
  public final static String UNKNOWN_REASON = "Unknown";

  /**
   * All reasons.
   */
  public final static Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
      NO_SERVICE_CONFIGURED, SERVICE_UNAVAILABLE, UNSPECIFIED, CERTIFICATE_ON_HOLD, SERVICE_ERROR,
      UNKNOWN_REASON })));

  /**
   * Returns the reason why the status is unknown.
   *
   * @return one of the reasons in {@link #ALL}
   */
  public String getUnknownReason();
}
