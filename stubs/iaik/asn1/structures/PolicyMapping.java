/* Stand-in for the outside toolkit: one issuerDomainPolicy/subjectDomainPolicy pair of a policy mappings extension. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/**
 * A policy mapping pair.
 */
public class PolicyMapping {

  private final ObjectID issuer_;
  private final ObjectID subject_;

  /** Creates a pair. */
  public PolicyMapping(ObjectID issuerDomainPolicy, ObjectID subjectDomainPolicy) {
    issuer_ = issuerDomainPolicy;
    subject_ = subjectDomainPolicy;
  }

  /** Returns the issuer domain policy. */
  public ObjectID getIssuerDomainPolicy() {
    return issuer_;
  }

  /** Returns the subject domain policy. */
  public ObjectID getSubjectDomainPolicy() {
    return subject_;
  }
}
