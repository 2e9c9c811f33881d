/* Stand-in for the outside toolkit: CRL entry reason code extension (2.5.29.21); also built from a bare CRLReason value (OCSP). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A CRLReason (0 unspecified ... 6 certificateHold, 8 removeFromCRL ... 10 aACompromise).
 */
public class ReasonCode extends V3Extension {

  /** Extension OID 2.5.29.21. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.21");

  private int reason_;

  /** Creates an empty reason code (unspecified); used when decoding. */
  public ReasonCode() {
  }

  /** Creates a reason code from a CRLReason value. */
  public ReasonCode(int reason) {
    reason_ = reason;
  }

  /** Returns the CRLReason value. */
  public int getReasonCode() {
    return reason_;
  }

  protected void decode(ASN1Primitive value) {
    reason_ = ASN1Enumerated.getInstance(value).intValueExact();
  }
}
