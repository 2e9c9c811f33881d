/* Stand-in for the outside toolkit: inhibit anyPolicy extension (2.5.29.54). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Number of further certificates that may use anyPolicy.
 */
public class InhibitAnyPolicy extends V3Extension {

  /** Extension OID 2.5.29.54. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.54");

  private int skipCerts_;

  /** Returns SkipCerts. */
  public int getSkipCerts() {
    return skipCerts_;
  }

  protected void decode(ASN1Primitive value) {
    skipCerts_ = ASN1Integer.getInstance(value).intValueExact();
  }
}
