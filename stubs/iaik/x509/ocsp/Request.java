/* Stand-in for the outside toolkit: one entry of an OCSP request. */
package iaik.x509.ocsp;

/**
 * A single certificate request of an OCSP request.
 */
public class Request {

  private final ReqCert reqCert_;

  /** Creates an entry for a certificate reference. */
  public Request(ReqCert reqCert) {
    reqCert_ = reqCert;
  }

  ReqCert getReqCert() {
    return reqCert_;
  }
}
