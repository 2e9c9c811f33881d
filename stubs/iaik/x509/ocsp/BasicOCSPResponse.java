/* Stand-in for the outside toolkit: basic OCSP response, backed by Bouncy Castle's BasicOCSPResp. */
package iaik.x509.ocsp;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * A signed basic OCSP response (id-pkix-ocsp-basic).
 */
public class BasicOCSPResponse {

  private final BasicOCSPResp resp_;
  private final X509Certificate[] certs_;

  BasicOCSPResponse(BasicOCSPResp resp) throws IOException {
    resp_ = resp;
    X509CertificateHolder[] h = resp.getCerts();
    certs_ = new X509Certificate[h.length];
    try {
      for (int i = 0; i < h.length; i++) {
        certs_[i] = new X509Certificate(h[i].getEncoded());
      }
    } catch (CertificateException e) {
      throw new IOException("Bad certificate in OCSP response", e);
    }
  }

  // ---------------------------------------------------------------------------

  /**
   * Returns the single response for the given certificate reference.
   *
   * @throws OCSPException if the response has no entry for it
   */
  public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
    Object wanted = reqCert.getReqCert();
    for (SingleResp sr : resp_.getResponses()) {
      if (new CertID(sr.getCertID().toASN1Primitive()).equals(wanted)) {
        return new SingleResponse(sr);
      }
    }
    throw new OCSPException("No single response for " + wanted);
  }

  /** Returns all single responses, in the order of the response. */
  public SingleResponse[] getSingleResponses() {
    SingleResp[] list = resp_.getResponses();
    SingleResponse[] ret = new SingleResponse[list.length];
    for (int i = 0; i < list.length; i++) {
      ret[i] = new SingleResponse(list[i]);
    }
    return ret;
  }

  /**
   * Returns the nonce (the content of the OCTET STRING in the id-pkix-ocsp-nonce
   * extension), or null if absent.
   *
   * @throws X509ExtensionInitException if the extension value is no OCTET STRING
   */
  public byte[] getNonce() throws X509ExtensionInitException {
    Extension ext = resp_.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (ext == null) {
      return null;
    }
    try {
      return ASN1OctetString.getInstance(ext.getParsedValue()).getOctets();
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Cannot decode OCSP nonce: " + e.getMessage(), e);
    }
  }

  /** Returns the responder id. */
  public ResponderID getResponderID() {
    return new ResponderID(resp_.getResponderId().toASN1Primitive());
  }

  /** True if the response includes certificates. */
  public boolean containsCertificates() {
    return certs_.length > 0;
  }

  /** Returns the included certificates (empty array if none). */
  public X509Certificate[] getCertificates() {
    return certs_.clone();
  }

  /** Returns producedAt. */
  public Date getProducedAt() {
    return resp_.getProducedAt();
  }
}
