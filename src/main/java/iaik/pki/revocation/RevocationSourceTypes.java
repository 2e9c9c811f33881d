/*
 * The types of revocation information: CRLs and OCSP responses. The strings name the revocation
 * sources, the retrievers, the status checkers and the services of a profile's service order.
 */
package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Types of revocation sources.
 */
public interface RevocationSourceTypes {

  /**
   * Certificate revocation lists.
   */
  public final static String CRL = "crl";

  /**
   * OCSP responses.
   */
  public final static String OCSP = "ocsp";

  /**
   * All types.
   */
  public final static Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
      CRL, OCSP })));
}
