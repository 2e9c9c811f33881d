/* Stand-in for the outside toolkit: certificate policies extension (2.5.29.32), decoded with Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The policies a certificate was issued under.
 */
public class CertificatePolicies extends V3Extension {

  /** Extension OID 2.5.29.32. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.32");

  private PolicyInformation[] policies_;

  /** Returns the policy entries. */
  public PolicyInformation[] getPolicyInformation() {
    return policies_.clone();
  }

  protected void decode(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.PolicyInformation[] in =
        org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value).getPolicyInformation();
    policies_ = new PolicyInformation[in.length];
    for (int i = 0; i < in.length; i++) {
      policies_[i] = new PolicyInformation(in[i]);
    }
  }
}
