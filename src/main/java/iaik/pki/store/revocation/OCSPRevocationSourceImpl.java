/*
 * Wraps an OCSP response as a revocation source of type "ocsp", filled either by parsing a stream
 * in readFrom (a downloaded or archived response) or from a parsed response in setOCSPResponse (a
 * user-given one). Only successful responses with a basic response are accepted. thisUpdate is
 * taken from the single response (or producedAt), the life time from its nextUpdate.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.InputStream;
import java.util.Date;

/**
 * Implements a wrapper of an OCSP response.
 *
 * @see OCSPRevocationSource
 */
class OCSPRevocationSourceImpl extends AbstractRevocationSource implements OCSPRevocationSource {

  /** The OCSP response. */
  protected OCSPResponse ocspResponse_;

  /** The basic response inside the OCSP response. */
  protected BasicOCSPResponse basicResponse_;

  /** The date when newer information can be expected, may be null. */
  protected Date nextUpdate_;

  /** The archive cutoff of the response, may be null. */
  protected Date archiveCutoff_;

  /**
   * Constructor.
   *
   * @param uri the URI of the responder; must not be null ("pki:dummy" for user-given responses)
   */
  public OCSPRevocationSourceImpl(String uri) {
    super("ocsp", uri);
  }

  /**
   * @see OCSPRevocationSource#getOCSPResponse()
   */
  public OCSPResponse getOCSPResponse() {
    return ocspResponse_;
  }

  /**
   * @see OCSPRevocationSource#getBasicResponse()
   */
  public BasicOCSPResponse getBasicResponse() {
    return basicResponse_;
  }

  /**
   * @see OCSPRevocationSource#getArchiveCutoff()
   */
  public Date getArchiveCutoff() {
    return archiveCutoff_;
  }

  /**
   * @see RevocationSource#getNextUpdate()
   */
  public Date getNextUpdate() {
    return nextUpdate_;
  }

  /**
   * @see OCSPRevocationSource#setOCSPResponse(OCSPResponse, TransactionId)
   */
  public void setOCSPResponse(OCSPResponse response, TransactionId tid)
      throws RevocationStoreException {
    // TODO(issue 4, revocation): refuse status != successful or no BasicOCSPResponse with
    // RevocationStoreException; set ocspResponse_, basicResponse_, thisUpdate_ (single response
    // thisUpdate or producedAt), nextUpdate_, lifeCycleTime_ (next - this, or -1),
    // archiveCutoff_ (extension or null).
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see RevocationSource#readFrom(InputStream, TransactionId)
   */
  public void readFrom(InputStream in, TransactionId tid) throws RevocationStoreException {
    // TODO(issue 4, revocation): parse new OCSPResponse(in) (errors -> RevocationStoreException)
    // and hand it to setOCSPResponse.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see RevocationSource#toByteArray()
   */
  public byte[] toByteArray() throws RevocationStoreException {
    // TODO(issue 4, revocation): the encoding of ocspResponse_; RevocationStoreException if none.
    throw new UnsupportedOperationException("not yet implemented");
  }
}
