/* Stand-in for the outside toolkit: single OCSP response, backed by Bouncy Castle's SingleResp. */
package iaik.x509.ocsp;

import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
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

  /** Returns the reference of the certificate this response is about (its CertID). */
  public ReqCert getReqCert() {
    return new ReqCert(0, new CertID(resp_.getCertID().toASN1Primitive()));
  }

  /** Returns nextUpdate, or null if absent. */
  public Date getNextUpdate() {
    return resp_.getNextUpdate();
  }

  /**
   * Returns the date of the id-pkix-ocsp-archive-cutoff single extension, or null if absent.
   *
   * @throws OCSPException if the extension value is no GeneralizedTime
   */
  public Date getArchiveCutoff() throws OCSPException {
    Extension ext = resp_.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
    if (ext == null) {
      return null;
    }
    try {
      return ASN1GeneralizedTime.getInstance(ext.getParsedValue()).getDate();
    } catch (Exception e) {
      throw new OCSPException("Cannot decode archive cutoff: " + e.getMessage(), e);
    }
  }
}
