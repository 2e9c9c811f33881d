/* Stand-in for the outside toolkit: OCSP ReqCert choice; only the CertID alternative (type 0) is supported. */
package iaik.x509.ocsp;

/**
 * The certificate reference of an OCSP request entry.
 */
public class ReqCert {

  private static final int CERT_ID_ = 0;

  private final CertID certId_;

  /**
   * Creates a reference.
   *
   * @param type must be 0 (certID)
   * @throws IllegalArgumentException for another type
   */
  public ReqCert(int type, CertID id) {
    if (type != CERT_ID_) {
      throw new IllegalArgumentException("Only ReqCert type certID (0) is supported, got " + type);
    }
    certId_ = id;
  }

  /** Returns the {@link CertID} (usable as hash key). */
  public Object getReqCert() {
    return certId_;
  }

  /** The CertID. */
  public String toString() {
    return String.valueOf(certId_);
  }
}
