/* Stand-in for the outside toolkit: CRL distribution point, decoded from Bouncy Castle's DistributionPoint. */
package iaik.asn1.structures;

import org.bouncycastle.asn1.x509.DistributionPointName;

/**
 * One entry of a CRL distribution points extension.
 */
public class DistributionPoint {

  private final GeneralNames fullName_;
  private final GeneralNames crlIssuer_;
  private final int reasons_;

  /** Decodes a Bouncy Castle DistributionPoint. */
  public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint dp) {
    DistributionPointName dpn = dp.getDistributionPoint();
    fullName_ = dpn != null && dpn.getType() == DistributionPointName.FULL_NAME
        ? new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(dpn.getName()))
        : null;
    crlIssuer_ = dp.getCRLIssuer() != null ? new GeneralNames(dp.getCRLIssuer()) : null;
    reasons_ = dp.getReasons() != null ? namedBits(dp.getReasons().getBytes()) : -1;
  }

  /**
   * Returns the fullName as {@link GeneralNames}; null if there is no name or it is
   * a nameRelativeToCRLIssuer.
   */
  public Object getDistributionPointName() {
    return fullName_;
  }

  /** Returns the cRLIssuer names, or null. */
  public GeneralNames getCrlIssuer() {
    return crlIssuer_;
  }

  /**
   * Returns the reasons as mask with bit {@code 1 << n} for named bit n (unused=0x01,
   * keyCompromise=0x02, cACompromise=0x04, affiliationChanged=0x08, superseded=0x10,
   * cessationOfOperation=0x20, certificateHold=0x40, privilegeWithdrawn=0x80,
   * aACompromise=0x100); -1 if the field is absent.
   */
  public int getReasonFlags() {
    return reasons_;
  }

  /** Maps a BIT STRING (named bit 0 = MSB of the first byte) to a 1 << n mask. */
  static int namedBits(byte[] bits) {
    int r = 0;
    for (int n = 0; n < bits.length * 8 && n < 31; n++) {
      if ((bits[n / 8] & (0x80 >> (n % 8))) != 0) {
        r |= 1 << n;
      }
    }
    return r;
  }
}
