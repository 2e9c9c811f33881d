/* Stand-in for the outside toolkit: authority key identifier extension (2.5.29.35), decoded with Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Identifies the key (or issuer and serial) of the issuing CA.
 */
public class AuthorityKeyIdentifier extends V3Extension {

  /** Extension OID 2.5.29.35. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.35");

  private byte[] keyId_;
  private GeneralNames issuer_;
  private BigInteger serial_;

  /** Returns the key identifier, or null if absent. */
  public byte[] getKeyIdentifier() {
    return keyId_ == null ? null : keyId_.clone();
  }

  /** Returns the authorityCertIssuer names, or null if absent. */
  public GeneralNames getAuthorityCertIssuer() {
    return issuer_;
  }

  /** Returns the authorityCertSerialNumber, or null if absent. */
  public BigInteger getAuthorityCertSerialNumber() {
    return serial_;
  }

  protected void decode(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki =
        org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value);
    keyId_ = aki.getKeyIdentifierOctets();
    issuer_ = aki.getAuthorityCertIssuer() != null ? new GeneralNames(aki.getAuthorityCertIssuer()) : null;
    serial_ = aki.getAuthorityCertSerialNumber();
  }
}
