/*
 * Sends an OCSP request to the responder named by a revocation source's URI and fills the source
 * with the response: an HTTP POST of the DER request (Content-Type application/ocsp-request) with
 * the configured connect and read timeouts. The request comes in the supplemental request data.
 */
package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.Collection;

/**
 * Retrieves OCSP responses over HTTP.
 */
public class OCSPRetriever implements RevocationInfoRetriever {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** Timeout in milliseconds for a request. */
  protected int timeout_ = 2 * 60 * 1000;

  /**
   * Creates a retriever with the default timeout of 120000 ms.
   */
  public OCSPRetriever() {
  }

  /**
   * Sends the OCSPRequest found in supplementalRequestData to the source's URI and fills the
   * source with the response.
   *
   * @see RevocationInfoRetriever#update(RevocationSource, Collection, TransactionId)
   */
  public void update(RevocationSource source, Collection supplementalRequestData,
      TransactionId tid) throws RevocationStoreException {
    // TODO(issue 4, revocation): type must be "ocsp"; take the OCSPRequest from the collection;
    // POST getEncoded() to source.getUri() with timeout_ as connect/read timeout; source.readFrom
    // (refuses unsuccessful responses); setDownloadTime(new Date()); IO/HTTP errors ->
    // RevocationStoreException.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see RevocationInfoRetriever#setTimeout(int)
   */
  public void setTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException(
          "Timeout for downloading revocation data must not be negative.");
    }
    timeout_ = timeout;
  }
}
