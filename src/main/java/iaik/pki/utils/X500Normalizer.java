/*
 * Turns distinguished names into a form in which names that differ only in letter case or
 * spacing compare equal.
 */
package iaik.pki.utils;

import java.security.Principal;

/**
 * Normalizes X.500 names for comparison.
 */
public abstract class X500Normalizer {

  /**
   * The default normalizer.
   */
  private static final X500Normalizer default_ = new StandardX500Normalizer ();

  /**
   * Returns the default normalizer, a StandardX500Normalizer.
   *
   * @return the default normalizer
   */
  public static X500Normalizer getDefault () {
    return default_;
  }

  /**
   * Returns the normalized form of a name; equal forms mean equal names.
   *
   * @param name the name
   * @return the normalized form
   */
  public abstract byte[] getNormalized (Principal name);
}
