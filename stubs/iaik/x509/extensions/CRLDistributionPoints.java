/* Stand-in for the outside toolkit: CRL distribution points extension (2.5.29.31). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * CRL distribution points of a certificate.
 */
public class CRLDistributionPoints extends CRLDistPointsSyntax {

  /** Extension OID 2.5.29.31. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.31");
}
