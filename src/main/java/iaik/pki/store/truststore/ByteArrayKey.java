/*
 * Wraps a byte array (a certificate fingerprint) as a Hashtable key that compares by content.
 * The wrapped array can be replaced with set, so one instance can serve for many lookups; such a
 * reused instance must not be stored in a table.
 */
package iaik.pki.store.truststore;

import java.util.Arrays;

/**
 * A hash key over the content of a byte array.
 */
public class ByteArrayKey {

  /** The wrapped array, may be null. */
  protected byte[] bytes_;

  /**
   * Constructor.
   *
   * @param bytes the array to wrap (not copied), may be null
   */
  public ByteArrayKey(byte[] bytes) {
    bytes_ = bytes;
  }

  /**
   * Replaces the wrapped array.
   *
   * @param bytes the array to wrap (not copied), may be null
   */
  public void set(byte[] bytes) {
    bytes_ = bytes;
  }

  /**
   * Returns the wrapped array (not a copy).
   *
   * @return the wrapped array, may be null
   */
  public byte[] get() {
    return bytes_;
  }

  /**
   * Equal to another ByteArrayKey with equal content.
   *
   * @param other the object to compare with
   * @return true if other wraps an array of equal content
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ByteArrayKey)) {
      return false;
    }
    return Arrays.equals(bytes_, ((ByteArrayKey) other).bytes_);
  }

  /**
   * Hash code of the content.
   *
   * @return the hash code
   */
  public int hashCode() {
    return Arrays.hashCode(bytes_);
  }
}
