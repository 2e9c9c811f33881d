/* Stand-in for the outside toolkit: OCSP response envelope, parsed with Bouncy Castle's OCSPResp. */
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * An OCSP response (RFC 6960 OCSPResponse).
 */
public class OCSPResponse {

  private final byte[] encoded_;
  private final OCSPResp resp_;
  private final BasicOCSPResponse basic_;

  // ---------------------------------------------------------------------------

  /**
   * Parses a DER encoded response.
   *
   * @throws IOException if the data is no valid OCSP response
   */
  public OCSPResponse(byte[] der) throws IOException {
    encoded_ = der.clone();
    try {
      resp_ = new OCSPResp(encoded_);
      Object o = resp_.getResponseObject();
      basic_ = o instanceof BasicOCSPResp ? new BasicOCSPResponse((BasicOCSPResp) o) : null;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Invalid OCSP response: " + e.getMessage(), e);
    }
  }

  /**
   * Reads and parses a DER encoded response from a stream (read to its end).
   *
   * @throws IOException on read errors or invalid data
   */
  public OCSPResponse(InputStream is) throws IOException {
    this(is.readAllBytes());
  }

  // ---------------------------------------------------------------------------

  /** Returns the responseStatus (0 = successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized). */
  public int getResponseStatus() {
    return resp_.getStatus();
  }

  /** Returns the {@link BasicOCSPResponse}, or null if the response carries none. */
  public Object getResponse() {
    return basic_;
  }

  /** Returns the encoding as received. */
  public byte[] getEncoded() {
    return encoded_.clone();
  }
}
