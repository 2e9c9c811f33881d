/*
 * The chaining modes of path validation. In "pkix" mode (RFC 5280, the default) every
 * certificate of the chain must be valid at the validation date; in "chain" mode each certificate
 * must be valid when it issued the next one, i.e. at the notBefore of its child. The strings are
 * compared case-sensitively by ValidatorImpl.
 */
package iaik.pki.pathvalidation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Chaining modes of path validation.
 */
public interface ChainingModes {

  /**
   * Every certificate is checked at the validation date (the default).
   */
  public final static String PKIX = "pkix";

  /**
   * Every certificate is checked at the notBefore date of the certificate it issued.
   */
  public final static String CHAIN = "chain";

  /**
   * All chaining modes.
   */
  public final static Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
      PKIX, CHAIN })));
}
