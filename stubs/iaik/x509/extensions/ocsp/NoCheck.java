/* Stand-in for the outside toolkit: OCSP no-check extension (1.3.6.1.5.5.7.48.1.5); presence only. */
package iaik.x509.extensions.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Marks an OCSP responder certificate that need not be checked for revocation.
 */
public class NoCheck extends V3Extension {

  /** Extension OID 1.3.6.1.5.5.7.48.1.5. */
  public static final ObjectID oid = ObjectID.getObjectID("1.3.6.1.5.5.7.48.1.5");

  protected void decode(ASN1Primitive value) {
    // value is NULL; nothing to keep
  }
}
