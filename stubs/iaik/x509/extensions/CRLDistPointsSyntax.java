/* Stand-in for the outside toolkit: CRL distribution points syntax base, decoded with Bouncy Castle's CRLDistPoint. */
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

/**
 * Base of extensions with CRLDistributionPoints syntax.
 */
public abstract class CRLDistPointsSyntax extends V3Extension {

  private final Vector<iaik.asn1.structures.DistributionPoint> points_ = new Vector<>();

  /** Enumerates the {@link iaik.asn1.structures.DistributionPoint}s in encoding order. */
  public Enumeration<iaik.asn1.structures.DistributionPoint> getDistributionPoints() {
    return points_.elements();
  }

  protected void decode(ASN1Primitive value) {
    for (org.bouncycastle.asn1.x509.DistributionPoint dp : CRLDistPoint.getInstance(value).getDistributionPoints()) {
      points_.add(new iaik.asn1.structures.DistributionPoint(dp));
    }
  }
}
