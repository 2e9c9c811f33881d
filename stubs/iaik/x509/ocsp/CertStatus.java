/* Stand-in for the outside toolkit: OCSP certificate status (good/revoked/unknown), from Bouncy Castle's CertificateStatus. */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * Certificate status: 0 good, 1 revoked, 2 unknown.
 */
public class CertStatus {

  private final int status_;
  private final RevokedInfo revoked_;

  CertStatus(CertificateStatus st) {
    if (st == CertificateStatus.GOOD) {
      status_ = 0;
      revoked_ = null;
    } else if (st instanceof RevokedStatus) {
      status_ = 1;
      revoked_ = new RevokedInfo((RevokedStatus) st);
    } else {
      status_ = 2;
      revoked_ = null;
    }
  }

  /** Returns 0 (good), 1 (revoked) or 2 (unknown). */
  public int getCertStatus() {
    return status_;
  }

  /** Returns the revocation details, or null if not revoked. */
  public RevokedInfo getRevokedInfo() {
    return revoked_;
  }

  /** Returns the UnknownInfo value (ASN.1 NULL, text "NULL"), or null if not unknown. */
  public Object getUnknownInfo() {
    return status_ == 2 ? new ASN1Object(DERNull.INSTANCE) : null;
  }
}
