/* Stand-in for the outside toolkit: byte block helpers, backed by the JDK. */
package iaik.utils;

import java.security.MessageDigest;

/**
 * Small cryptographic helper functions.
 */
public final class CryptoUtils {

  private CryptoUtils() {
  }

  /** True if both arrays have the same content (both null counts as equal). */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null) {
      return a == b;
    }
    return MessageDigest.isEqual(a, b);
  }
}
