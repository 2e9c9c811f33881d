/* Stand-in for the outside toolkit: object identifier value type, backed by Bouncy Castle's ASN1ObjectIdentifier. */
package iaik.asn1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An ASN.1 object identifier; equal by its dotted value. Instances for well-known
 * identifiers carry a readable name.
 */
public final class ObjectID {

  // ---------------------------------------------------------------------------
  // registry (declared first: the constants below use it)

  private static final Map<String, ObjectID> REGISTRY_ = new ConcurrentHashMap<>();

  static {
    String[][] names = {
      {"2.5.29.14", "SubjectKeyIdentifier"}, {"2.5.29.15", "KeyUsage"},
      {"2.5.29.17", "SubjectAltName"}, {"2.5.29.18", "IssuerAltName"},
      {"2.5.29.19", "BasicConstraints"}, {"2.5.29.20", "CRLNumber"},
      {"2.5.29.21", "ReasonCode"}, {"2.5.29.24", "InvalidityDate"},
      {"2.5.29.27", "DeltaCRLIndicator"}, {"2.5.29.28", "IssuingDistributionPoint"},
      {"2.5.29.29", "CertificateIssuer"}, {"2.5.29.30", "NameConstraints"},
      {"2.5.29.31", "CRLDistributionPoints"}, {"2.5.29.32", "CertificatePolicies"},
      {"2.5.29.32.0", "anyPolicy"}, {"2.5.29.33", "PolicyMappings"},
      {"2.5.29.35", "AuthorityKeyIdentifier"}, {"2.5.29.36", "PolicyConstraints"},
      {"2.5.29.37", "ExtendedKeyUsage"}, {"2.5.29.46", "FreshestCRL"},
      {"2.5.29.54", "InhibitAnyPolicy"}, {"1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess"},
      {"1.3.6.1.5.5.7.1.11", "SubjectInfoAccess"}, {"1.3.6.1.5.5.7.48.1", "ocsp"},
      {"1.3.6.1.5.5.7.48.2", "caIssuers"}, {"1.3.6.1.5.5.7.48.1.2", "ocspNonce"},
      {"1.3.6.1.5.5.7.48.1.5", "ocspNoCheck"}, {"1.3.6.1.5.5.7.2.1", "cps"},
      {"1.3.6.1.5.5.7.2.2", "unotice"}, {"1.3.6.1.5.5.7.3.9", "ocspSigning"},
    };
    for (String[] n : names) {
      REGISTRY_.put(n[0], new ObjectID(n[0], n[1]));
    }
  }

  // ---------------------------------------------------------------------------
  // constants

  /** id-ad-caIssuers (1.3.6.1.5.5.7.48.2). */
  public static final ObjectID caIssuers = getObjectID("1.3.6.1.5.5.7.48.2");
  /** id-ad-ocsp (1.3.6.1.5.5.7.48.1). */
  public static final ObjectID ocsp = getObjectID("1.3.6.1.5.5.7.48.1");
  /** id-qt-cps policy qualifier (1.3.6.1.5.5.7.2.1). */
  public static final ObjectID id_pkix_cps = getObjectID("1.3.6.1.5.5.7.2.1");
  /** id-qt-unotice policy qualifier (1.3.6.1.5.5.7.2.2). */
  public static final ObjectID id_pkix_unotice = getObjectID("1.3.6.1.5.5.7.2.2");

  // ---------------------------------------------------------------------------
  // instance

  private final String id_;
  private final String name_;

  private ObjectID(String id, String name) {
    id_ = id;
    name_ = name;
  }

  /**
   * Returns the ObjectID for a dotted OID string, never null.
   *
   * @throws IllegalArgumentException if the string is not a valid OID
   */
  public static ObjectID getObjectID(String dotted) {
    ObjectID o = REGISTRY_.get(dotted);
    if (o == null) {
      String id = new ASN1ObjectIdentifier(dotted).getId();
      o = REGISTRY_.computeIfAbsent(id, k -> new ObjectID(k, null));
    }
    return o;
  }

  /** Returns the dotted form, e.g. "2.5.29.19". */
  public String getID() {
    return id_;
  }

  /** Returns a readable name, or the dotted form if none is known. */
  public String getName() {
    return name_ != null ? name_ : id_;
  }

  /** Equal when the dotted values are equal. */
  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID) o).id_.equals(id_);
  }

  /** Hash of the dotted value. */
  public int hashCode() {
    return id_.hashCode();
  }

  /** Name and dotted form. */
  public String toString() {
    return name_ != null ? name_ + " (" + id_ + ")" : id_;
  }
}
