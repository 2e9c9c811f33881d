/* Stand-in for the outside toolkit: one relative distinguished name, backed by Bouncy Castle's RDN. */
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * A relative distinguished name, e.g. "CN=foo"; equal by DER encoding.
 */
public class RDN {

  private final org.bouncycastle.asn1.x500.RDN rdn_;
  private final byte[] der_;

  RDN(org.bouncycastle.asn1.x500.RDN rdn) {
    rdn_ = rdn;
    try {
      der_ = rdn.getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot encode RDN", e);
    }
  }

  /** Returns the RDN as RFC 2253 text, e.g. "CN=foo". */
  public String getRFC2253String() throws RFC2253NameParserException {
    try {
      byte[] name = new X500Name(new org.bouncycastle.asn1.x500.RDN[] { rdn_ }).getEncoded(ASN1Encoding.DER);
      return new X500Principal(name).getName(X500Principal.RFC2253);
    } catch (IOException | RuntimeException e) {
      throw new RFC2253NameParserException("Cannot render RDN: " + e.getMessage());
    }
  }

  /** Equal when the DER encodings are equal. */
  public boolean equals(Object o) {
    return o instanceof RDN && Arrays.equals(der_, ((RDN) o).der_);
  }

  /** Hash of the DER encoding. */
  public int hashCode() {
    return Arrays.hashCode(der_);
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
