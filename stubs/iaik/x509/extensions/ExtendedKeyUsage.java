/* Stand-in for the outside toolkit: extended key usage extension (2.5.29.37). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Key purposes of the certified key.
 */
public class ExtendedKeyUsage extends V3Extension {

  /** Extension OID 2.5.29.37. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.37");
  /** id-kp-OCSPSigning (1.3.6.1.5.5.7.3.9). */
  public static final ObjectID ocspSigning = ObjectID.getObjectID("1.3.6.1.5.5.7.3.9");

  private ObjectID[] purposes_;

  /** Returns the key purpose OIDs. */
  public ObjectID[] getKeyPurposeIDs() {
    return purposes_.clone();
  }

  protected void decode(ASN1Primitive value) {
    ASN1Sequence seq = ASN1Sequence.getInstance(value);
    purposes_ = new ObjectID[seq.size()];
    for (int i = 0; i < purposes_.length; i++) {
      purposes_[i] = ObjectID.getObjectID(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(i)).getId());
    }
  }
}
