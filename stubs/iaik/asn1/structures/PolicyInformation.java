/* Stand-in for the outside toolkit: certificate policy entry, decoded from Bouncy Castle's PolicyInformation. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A policy identifier with optional qualifiers.
 */
public class PolicyInformation {

  private final ObjectID id_;
  private final PolicyQualifierInfo[] qualifiers_;

  /** Decodes a Bouncy Castle PolicyInformation. */
  public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation pi) {
    id_ = ObjectID.getObjectID(pi.getPolicyIdentifier().getId());
    ASN1Sequence q = pi.getPolicyQualifiers();
    if (q == null || q.size() == 0) {
      qualifiers_ = null;
    } else {
      qualifiers_ = new PolicyQualifierInfo[q.size()];
      for (int i = 0; i < q.size(); i++) {
        qualifiers_[i] = new PolicyQualifierInfo(
            org.bouncycastle.asn1.x509.PolicyQualifierInfo.getInstance(q.getObjectAt(i)));
      }
    }
  }

  /** Returns the policy OID. */
  public ObjectID getPolicyIdentifier() {
    return id_;
  }

  /** Returns the qualifiers, or null if there are none. */
  public PolicyQualifierInfo[] getPolicyQualifiers() {
    return qualifiers_ == null ? null : qualifiers_.clone();
  }
}
