/* Stand-in for the outside toolkit: authority information access extension (1.3.6.1.5.5.7.1.1). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * Authority information access: OCSP responders and CA issuer locations.
 */
public class AuthorityInfoAccess extends InfoAccess {

  /** Extension OID 1.3.6.1.5.5.7.1.1. */
  public static final ObjectID oid = ObjectID.getObjectID("1.3.6.1.5.5.7.1.1");
}
