/*
 * Small string helpers.
 */
package iaik.pki.utils;

/**
 * String helpers.
 */
public class StringUtil {

  /**
   * Tells whether a string is <code>null</code> or holds nothing but white space.
   *
   * @param s the string to check, may be <code>null</code>
   * @return <code>true</code> if the string is empty
   */
  public static boolean isAnEmptyString (String s) {
    return s == null || s.trim ().length () == 0;
  }
}
