/* Stand-in for the outside toolkit: basic constraints extension (2.5.29.19), decoded with Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * CA flag and path length constraint.
 */
public class BasicConstraints extends V3Extension {

  /** Extension OID 2.5.29.19. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.19");

  private boolean ca_;
  private int pathLen_ = -1;

  /** Returns true if the subject is a CA. */
  public boolean ca() {
    return ca_;
  }

  /** Returns the pathLenConstraint, or -1 if absent. */
  public int getPathLenConstraint() {
    return pathLen_;
  }

  protected void decode(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.BasicConstraints bc = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value);
    ca_ = bc.isCA();
    BigInteger p = bc.getPathLenConstraint();
    pathLen_ = p == null ? -1 : p.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
  }
}
