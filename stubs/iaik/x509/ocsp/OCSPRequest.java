/* Stand-in for the outside toolkit: unsigned OCSP request with optional nonce, encoded with Bouncy Castle ASN.1. */
package iaik.x509.ocsp;

import iaik.x509.X509ExtensionException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * An (unsigned) OCSP request.
 */
public class OCSPRequest {

  private Request[] requests_ = new Request[0];
  private byte[] nonce_;

  /** Creates an empty request. */
  public OCSPRequest() {
  }

  /**
   * Sets the nonce; it is sent as id-pkix-ocsp-nonce extension whose value is an
   * OCTET STRING holding the nonce bytes.
   *
   * @throws X509ExtensionException if the nonce is null or empty
   */
  public void setNonce(byte[] nonce) throws X509ExtensionException {
    if (nonce == null || nonce.length == 0) {
      throw new X509ExtensionException("Nonce must not be empty");
    }
    nonce_ = nonce.clone();
  }

  /** Sets the certificate requests. */
  public void setRequestList(Request[] requests) {
    requests_ = requests == null ? new Request[0] : requests.clone();
  }

  /**
   * Returns the DER encoding of the OCSPRequest (RFC 6960).
   *
   * @throws IllegalStateException if there are no requests or encoding fails
   */
  public byte[] getEncoded() {
    if (requests_.length == 0) {
      throw new IllegalStateException("OCSP request without certificate requests");
    }
    org.bouncycastle.asn1.ocsp.Request[] list = new org.bouncycastle.asn1.ocsp.Request[requests_.length];
    for (int i = 0; i < list.length; i++) {
      CertID id = (CertID) requests_[i].getReqCert().getReqCert();
      list[i] = new org.bouncycastle.asn1.ocsp.Request(id.toASN1(), null);
    }
    try {
      Extensions exts = null;
      if (nonce_ != null) {
        exts = new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
            new DEROctetString(nonce_).getEncoded(ASN1Encoding.DER)));
      }
      TBSRequest tbs = new TBSRequest(null, new DERSequence(list), exts);
      return new org.bouncycastle.asn1.ocsp.OCSPRequest(tbs, null).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot encode OCSP request", e);
    }
  }
}
