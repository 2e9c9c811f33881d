/* Stand-in for the outside toolkit: minimal value holder for decoded ASN.1 values (e.g. policy notice texts). */
package iaik.asn1;

/**
 * Holds a decoded ASN.1 value (a String for text types).
 */
public class ASN1Object {

  private final Object value_;

  /** Wraps a decoded value. */
  public ASN1Object(Object value) {
    value_ = value;
  }

  /** Returns the decoded value. */
  public Object getValue() {
    return value_;
  }

  /** The value as text. */
  public String toString() {
    return String.valueOf(value_);
  }
}
