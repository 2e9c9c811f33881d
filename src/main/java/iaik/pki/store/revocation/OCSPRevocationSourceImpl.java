/*
 * Wraps an OCSP response as a revocation source of type "ocsp", filled either by parsing a stream
 * in readFrom (a downloaded or archived response) or from a parsed response in setOCSPResponse (a
 * user-given one). Only successful responses with a basic response are accepted. thisUpdate is
 * taken from the first single response (or producedAt), the life time from its nextUpdate.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.SingleResponse;

import java.io.IOException;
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
    if (response == null) {
      throw new NullPointerException("OCSP response must not be null");
    }
    if (response.getResponseStatus() != 0) {
      throw new RevocationStoreException("OCSP response not successful (status "
          + response.getResponseStatus() + ")", null, getClass().getName() + ":1");
    }
    if (!(response.getResponse() instanceof BasicOCSPResponse)) {
      throw new RevocationStoreException("OCSP response contains no basic response", null,
          getClass().getName() + ":2");
    }
    BasicOCSPResponse basic = (BasicOCSPResponse) response.getResponse();
    SingleResponse[] singleResponses = basic.getSingleResponses();
    Date thisUpdate = basic.getProducedAt();
    Date nextUpdate = null;
    Date archiveCutoff = null;
    if (singleResponses.length > 0) {
      thisUpdate = singleResponses[0].getThisUpdate();
      nextUpdate = singleResponses[0].getNextUpdate();
      try {
        archiveCutoff = singleResponses[0].getArchiveCutoff();
      } catch (OCSPException e) {
        throw new RevocationStoreException("Cannot read the archive cutoff of the OCSP response",
            e, getClass().getName() + ":3");
      }
    }
    ocspResponse_ = response;
    basicResponse_ = basic;
    thisUpdate_ = thisUpdate;
    nextUpdate_ = nextUpdate;
    lifeCycleTime_ = (nextUpdate == null) ? -1 : nextUpdate.getTime() - thisUpdate.getTime();
    archiveCutoff_ = archiveCutoff;
    log_.debug(tid, "Read new OCSP response, nextUpdate " + nextUpdate_, null);
  }

  /**
   * @see RevocationSource#readFrom(InputStream, TransactionId)
   */
  public void readFrom(InputStream in, TransactionId tid) throws RevocationStoreException {
    OCSPResponse response;
    try {
      response = new OCSPResponse(in);
    } catch (IOException e) {
      throw new RevocationStoreException("Can't load OCSP response from stream", e,
          getClass().getName() + ":4");
    }
    setOCSPResponse(response, tid);
  }

  /**
   * @see RevocationSource#toByteArray()
   */
  public byte[] toByteArray() throws RevocationStoreException {
    if (ocspResponse_ == null) {
      throw new RevocationStoreException("OCSP response not yet read", null,
          getClass().getName() + ":5");
    }
    return ocspResponse_.getEncoded();
  }
}
