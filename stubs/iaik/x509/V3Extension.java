/* Stand-in for the outside toolkit: base class of decoded X.509 extensions plus the OID -> class registry, decoding with Bouncy Castle. */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.ocsp.NoCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A decoded X.509 v3 extension. Subclasses decode their value in {@link #decode}.
 */
public abstract class V3Extension {

  /** Known extension classes by dotted OID (literals: avoids class-init cycles). */
  private static final Map<String, Supplier<V3Extension>> REGISTRY_ = new HashMap<>();

  static {
    REGISTRY_.put("1.3.6.1.5.5.7.1.1", AuthorityInfoAccess::new);
    REGISTRY_.put("2.5.29.35", AuthorityKeyIdentifier::new);
    REGISTRY_.put("2.5.29.19", BasicConstraints::new);
    REGISTRY_.put("2.5.29.31", CRLDistributionPoints::new);
    REGISTRY_.put("2.5.29.32", CertificatePolicies::new);
    REGISTRY_.put("2.5.29.37", ExtendedKeyUsage::new);
    REGISTRY_.put("2.5.29.54", InhibitAnyPolicy::new);
    REGISTRY_.put("2.5.29.28", IssuingDistributionPoint::new);
    REGISTRY_.put("2.5.29.15", KeyUsage::new);
    REGISTRY_.put("2.5.29.30", NameConstraints::new);
    REGISTRY_.put("2.5.29.36", PolicyConstraints::new);
    REGISTRY_.put("2.5.29.33", PolicyMappings::new);
    REGISTRY_.put("2.5.29.21", ReasonCode::new);
    REGISTRY_.put("2.5.29.17", SubjectAltName::new);
    REGISTRY_.put("2.5.29.14", SubjectKeyIdentifier::new);
    REGISTRY_.put("1.3.6.1.5.5.7.48.1.5", NoCheck::new);
  }

  private ObjectID oid_;
  private boolean critical_;

  // ---------------------------------------------------------------------------

  /** Returns true if the extension is marked critical. */
  public boolean isCritical() {
    return critical_;
  }

  /**
   * Decodes the extension value (the content of extnValue).
   *
   * @throws Exception any decoding error; reported as X509ExtensionInitException
   */
  protected abstract void decode(ASN1Primitive value) throws Exception;

  /** OID and criticality. */
  public String toString() {
    return (oid_ == null ? getClass().getSimpleName() : oid_.getName()) + (critical_ ? " (critical)" : "");
  }

  // ---------------------------------------------------------------------------
  // factory used by certificates, CRLs and CRL entries

  /**
   * Decodes the DER extension value as returned by {@code getExtensionValue(oid)}
   * (an OCTET STRING wrapping extnValue); null input gives null.
   */
  static V3Extension create(ObjectID oid, byte[] wrapped, boolean critical)
      throws X509ExtensionInitException {
    if (wrapped == null) {
      return null;
    }
    Supplier<V3Extension> s = REGISTRY_.get(oid.getID());
    V3Extension ext = s != null ? s.get() : new Unknown();
    ext.oid_ = oid;
    ext.critical_ = critical;
    try {
      byte[] inner = ASN1OctetString.getInstance(wrapped).getOctets();
      ext.decode(ASN1Primitive.fromByteArray(inner));
    } catch (Exception e) {
      throw new X509ExtensionInitException("Cannot decode extension " + oid + ": " + e.getMessage(), e);
    }
    return ext;
  }

  /** An extension without a specific class; keeps its value. */
  private static final class Unknown extends V3Extension {

    private ASN1Primitive value_;

    protected void decode(ASN1Primitive value) {
      value_ = value;
    }

    public String toString() {
      return super.toString() + ": " + value_;
    }
  }
}
