/* Stand-in for the outside toolkit: X.500 distinguished name, backed by the JDK X500Principal and Bouncy Castle X500Name. */
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * A distinguished name. RFC 2253 text and encoding derive from the same DER bytes; equality and
 * hash code from its canonical form, so names that differ only in string type, letter case or
 * spacing are equal (RFC 5280, 7.1).
 */
public class Name implements Principal {

  private final byte[] der_;
  private final X500Principal principal_;
  private final X500Name x500_;
  private final String canonical_;

  // ---------------------------------------------------------------------------
  // construction

  /**
   * Creates a name from its DER encoding.
   *
   * @throws IllegalArgumentException if the bytes are no valid Name encoding
   */
  public Name(byte[] der) {
    principal_ = new X500Principal(der);
    der_ = principal_.getEncoded();
    x500_ = X500Name.getInstance(der_);
    canonical_ = principal_.getName(X500Principal.CANONICAL);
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

  /** Equal when the canonical forms are equal. */
  public boolean equals(Object o) {
    return o instanceof Name && canonical_.equals(((Name) o).canonical_);
  }

  /** Hash of the canonical form. */
  public int hashCode() {
    return canonical_.hashCode();
  }

  /** The RFC 2253 text. */
  public String toString() {
    return getName();
  }
}
