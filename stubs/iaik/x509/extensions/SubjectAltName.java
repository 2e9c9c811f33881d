/* Stand-in for the outside toolkit: subject alternative name extension (2.5.29.17). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Alternative names of the subject.
 */
public class SubjectAltName extends V3Extension {

  /** Extension OID 2.5.29.17. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.17");

  private GeneralNames names_;

  /** Returns the names. */
  public GeneralNames getGeneralNames() {
    return names_;
  }

  protected void decode(ASN1Primitive value) {
    names_ = new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(value));
  }
}
