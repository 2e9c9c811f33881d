/* Stand-in for the outside toolkit: OCSP revocation details, from Bouncy Castle's RevokedStatus. */
package iaik.x509.ocsp;

import iaik.x509.extensions.ReasonCode;

import java.util.Date;

import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * Revocation time and optional reason.
 */
public class RevokedInfo {

  private final Date time_;
  private final ReasonCode reason_;

  RevokedInfo(RevokedStatus st) {
    time_ = st.getRevocationTime();
    reason_ = st.hasRevocationReason() ? new ReasonCode(st.getRevocationReason()) : null;
  }

  /** Returns the revocation time. */
  public Date getRevocationTime() {
    return time_;
  }

  /** Returns the revocation reason, or null if none is given. */
  public ReasonCode getRevocationReason() {
    return reason_;
  }
}
