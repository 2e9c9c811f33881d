/* Stand-in for the outside toolkit: issuing distribution point CRL extension (2.5.29.28), decoded with Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Scope of a CRL; only the indirectCRL flag is exposed.
 */
public class IssuingDistributionPoint extends V3Extension {

  /** Extension OID 2.5.29.28. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.28");

  private boolean indirect_;

  /** Returns true if the CRL is indirect. */
  public boolean getIndirectCRL() {
    return indirect_;
  }

  protected void decode(ASN1Primitive value) {
    indirect_ = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(value).isIndirectCRL();
  }
}
