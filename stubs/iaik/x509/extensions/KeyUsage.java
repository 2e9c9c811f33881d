/* Stand-in for the outside toolkit: key usage extension (2.5.29.15); bits read from the BIT STRING. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Key usage bits. The mask uses bit {@code 1 << n} for RFC 5280 named bit n
 * (digitalSignature(0) = 0x001 ... keyCertSign(5) = 0x020 ... decipherOnly(8) = 0x100).
 */
public class KeyUsage extends V3Extension {

  /** Extension OID 2.5.29.15. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.15");

  /** keyCertSign (bit 5). */
  public static final int keyCertSign = 0x020;
  private int bits_;

  /** True if all bits of {@code mask} are set. */
  public boolean isSet(int mask) {
    return (bits_ & mask) == mask;
  }

  protected void decode(ASN1Primitive value) {
    byte[] b = ASN1BitString.getInstance(value).getBytes();
    bits_ = 0;
    for (int n = 0; n < b.length * 8 && n < 31; n++) {
      if ((b[n / 8] & (0x80 >> (n % 8))) != 0) {
        bits_ |= 1 << n;
      }
    }
  }
}
