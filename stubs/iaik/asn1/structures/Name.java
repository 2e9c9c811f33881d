/* Stand-in for the outside toolkit: X.500 distinguished name, backed by the JDK X500Principal and Bouncy Castle X500Name. */
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * A distinguished name. Equality, hash code, RFC 2253 text and encoding all derive
 * from the same DER bytes, so they agree with each other.
 */
public class Name implements Principal {

  private final byte[] der_;
  private final X500Principal principal_;
  private final X500Name x500_;

  // ---------------------------------------------------------------------------
  // construction

  /**
   * Creates a name from its DER encoding (kept as given).
   *
   * @throws IllegalArgumentException if the bytes are no valid Name encoding
   */
  public Name(byte[] der) {
    principal_ = new X500Principal(der);
    der_ = principal_.getEncoded();
    x500_ = X500Name.getInstance(der_);
  }

  /**
   * Creates a name from RFC 2253 text, e.g. "CN=Test,O=Org,C=AT".
   *
   * @throws RFC2253NameParserException if the text cannot be parsed
   */
  public Name(String rfc2253) throws RFC2253NameParserException {
    this(parse(rfc2253));
  }

  private static byte[] parse(String rfc2253) throws RFC2253NameParserException {
    try {
      return new X500Principal(rfc2253).getEncoded();
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new RFC2253NameParserException("Cannot parse name \"" + rfc2253 + "\": " + e.getMessage());
    }
  }

  // ---------------------------------------------------------------------------
  // access

  /** Returns the RFC 2253 text of this name (deterministic for the same DER). */
  public String getRFC2253String() throws RFC2253NameParserException {
    try {
      return principal_.getName(X500Principal.RFC2253);
    } catch (RuntimeException e) {
      throw new RFC2253NameParserException("Cannot render name: " + e.getMessage());
    }
  }

  /** Enumerates the RDNs in ASN.1 order, root (e.g. C) first. */
  public Enumeration<RDN> elements() {
    Vector<RDN> v = new Vector<>();
    for (org.bouncycastle.asn1.x500.RDN r : x500_.getRDNs()) {
      v.add(new RDN(r));
    }
    return v.elements();
  }

  /**
   * Returns the values of all attributes of the given type (e.g. emailAddress), as text, in
   * ASN.1 order; an empty array if there are none.
   */
  public String[] getAttributeValues(iaik.asn1.ObjectID type) {
    Vector<String> v = new Vector<>();
    for (org.bouncycastle.asn1.x500.RDN r : x500_.getRDNs()) {
      for (org.bouncycastle.asn1.x500.AttributeTypeAndValue atv : r.getTypesAndValues()) {
        if (atv.getType().getId().equals(type.getID())) {
          org.bouncycastle.asn1.ASN1Encodable val = atv.getValue();
          v.add(val instanceof org.bouncycastle.asn1.ASN1String
              ? ((org.bouncycastle.asn1.ASN1String) val).getString() : String.valueOf(val));
        }
      }
    }
    return v.toArray(new String[0]);
  }

  /** True if the name has no RDNs. */
  public boolean isEmpty() {
    return x500_.getRDNs().length == 0;
  }

  /** Returns a copy of the DER encoding. */
  public byte[] getEncoded() {
    return der_.clone();
  }

  /** Returns the RFC 2253 text. */
  public String getName() {
    return principal_.getName(X500Principal.RFC2253);
  }

  // ---------------------------------------------------------------------------
  // object

  /** Equal when the DER encodings are equal. */
  public boolean equals(Object o) {
    return o instanceof Name && Arrays.equals(der_, ((Name) o).der_);
  }

  /** Hash of the DER encoding. */
  public int hashCode() {
    return Arrays.hashCode(der_);
  }

  /** The RFC 2253 text. */
  public String toString() {
    return getName();
  }
}
