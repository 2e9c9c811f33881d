/* Stand-in for the outside toolkit: key usage extension (2.5.29.15); bits read from the BIT STRING. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Key usage bits. The mask uses bit {@code 1 << n} for RFC 5280 named bit n
 * (digitalSignature(0) = 0x001 ... decipherOnly(8) = 0x100).
 */
public class KeyUsage extends V3Extension {

  /** Extension OID 2.5.29.15. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.15");

  /** digitalSignature (bit 0). */
  public static final int digitalSignature = 0x001;
  /** nonRepudiation / contentCommitment (bit 1). */
  public static final int nonRepudiation = 0x002;
  /** keyEncipherment (bit 2). */
  public static final int keyEncipherment = 0x004;
  /** dataEncipherment (bit 3). */
  public static final int dataEncipherment = 0x008;
  /** keyAgreement (bit 4). */
  public static final int keyAgreement = 0x010;
  /** keyCertSign (bit 5). */
  public static final int keyCertSign = 0x020;
  /** cRLSign (bit 6). */
  public static final int cRLSign = 0x040;
  /** encipherOnly (bit 7). */
  public static final int encipherOnly = 0x080;
  /** decipherOnly (bit 8). */
  public static final int decipherOnly = 0x100;

  private int bits_;

  /** Returns the usage mask (see the constants). */
  public int get() {
    return bits_;
  }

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
