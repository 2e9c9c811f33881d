/* Stand-in for the outside toolkit: default secure random source, backed by the JDK SecureRandom. */
package iaik.security.random;

import java.security.SecureRandom;

/**
 * Access to the default random number generator.
 */
public abstract class SecRandom extends SecureRandom {

  private static final long serialVersionUID = 1L;

  /** Returns a new, self-seeded JDK SecureRandom. */
  public static SecureRandom getDefault() {
    return new SecureRandom();
  }
}
