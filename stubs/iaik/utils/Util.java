/* Stand-in for the outside toolkit: hex formatting of byte arrays (lower-case hex digits). */
package iaik.utils;

/**
 * Formats byte arrays as lower-case hexadecimal text.
 */
public final class Util {

  private static final char[] HEX_ = "0123456789abcdef".toCharArray();

  private Util() {
  }

  /** Hex form with ":" between bytes, e.g. "0a:ff"; "null" for null. */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length, ":");
  }

  /** Hex form with {@code sep} between bytes; "null" for null. */
  public static String toString(byte[] b, String sep) {
    return b == null ? "null" : toString(b, 0, b.length, sep);
  }

  /** Hex form of {@code len} bytes from {@code off}, {@code sep} between bytes. */
  public static String toString(byte[] b, int off, int len, String sep) {
    if (b == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder(len * (2 + (sep == null ? 0 : sep.length())));
    for (int i = off; i < off + len; i++) {
      if (i > off && sep != null) {
        sb.append(sep);
      }
      sb.append(HEX_[(b[i] >> 4) & 0xf]).append(HEX_[b[i] & 0xf]);
    }
    return sb.toString();
  }
}
