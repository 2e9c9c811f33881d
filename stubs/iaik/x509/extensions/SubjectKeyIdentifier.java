/* Stand-in for the outside toolkit: subject key identifier extension (2.5.29.14). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The key identifier of the subject's public key.
 */
public class SubjectKeyIdentifier extends V3Extension {

  /** Extension OID 2.5.29.14. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.14");

  private byte[] keyId_;

  /** Returns the key identifier. */
  public byte[] get() {
    return keyId_.clone();
  }

  protected void decode(ASN1Primitive value) {
    keyId_ = ASN1OctetString.getInstance(value).getOctets();
  }
}
