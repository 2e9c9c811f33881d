/* Stand-in for the outside toolkit: one relative distinguished name, backed by Bouncy Castle's RDN. */
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * A relative distinguished name, e.g. "CN=foo"; equal by canonical form (string type, letter
 * case and spacing aside).
 */
public class RDN {

  private final org.bouncycastle.asn1.x500.RDN rdn_;
  private final X500Principal principal_;

  RDN(org.bouncycastle.asn1.x500.RDN rdn) {
    rdn_ = rdn;
    try {
      principal_ = new X500Principal(
          new X500Name(new org.bouncycastle.asn1.x500.RDN[] { rdn }).getEncoded(ASN1Encoding.DER));
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot encode RDN", e);
    }
  }

  /** Returns the RDN as RFC 2253 text, e.g. "CN=foo". */
  public String getRFC2253String() throws RFC2253NameParserException {
    try {
      return principal_.getName(X500Principal.RFC2253);
    } catch (RuntimeException e) {
      throw new RFC2253NameParserException("Cannot render RDN: " + e.getMessage());
    }
  }

  /** Equal when the canonical forms are equal. */
  public boolean equals(Object o) {
    return o instanceof RDN
        && principal_.getName(X500Principal.CANONICAL).equals(((RDN) o).principal_.getName(X500Principal.CANONICAL));
  }

  /** Hash of the canonical form. */
  public int hashCode() {
    return principal_.getName(X500Principal.CANONICAL).hashCode();
  }

  /** RFC 2253 text (or a raw form if that fails). */
  public String toString() {
    try {
      return getRFC2253String();
    } catch (RFC2253NameParserException e) {
      return String.valueOf(rdn_.toASN1Primitive());
    }
  }
}
