/* Stand-in for the outside toolkit: single OCSP response, backed by Bouncy Castle's SingleResp. */
package iaik.x509.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * The status of one certificate in a basic OCSP response.
 */
public class SingleResponse {

  private final SingleResp resp_;

  SingleResponse(SingleResp resp) {
    resp_ = resp;
  }

  /** Returns the certificate status. */
  public CertStatus getCertStatus() {
    return new CertStatus(resp_.getCertStatus());
  }

  /** Returns thisUpdate. */
  public Date getThisUpdate() {
    return resp_.getThisUpdate();
  }
}
