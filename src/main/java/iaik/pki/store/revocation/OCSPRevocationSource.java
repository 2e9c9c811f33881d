/*
 * A revocation source that holds an OCSP response. Only successful responses with a basic
 * response are accepted; anything else is refused with RevocationStoreException.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/**
 * A revocation source for OCSP responses.
 */
public interface OCSPRevocationSource extends RevocationSource {

  /**
   * Returns the OCSP response.
   *
   * @return the response, or null until one has been read or set
   */
  public OCSPResponse getOCSPResponse();

  /**
   * Returns the basic response inside the OCSP response.
   *
   * @return the basic response, or null until a response has been read or set
   */
  public BasicOCSPResponse getBasicResponse();

  /**
   * Returns the archive cutoff of the response (the archive cutoff extension), the earliest date
   * for which the responder still keeps revocation information.
   *
   * @return the archive cutoff, or null if the response has none
   */
  public Date getArchiveCutoff();

  /**
   * Sets the OCSP response of this source, as setCRL does for CRL sources (user-given responses).
   *
   * @param response the response; must not be null
   * @param tid the transaction id for logging
   * @throws RevocationStoreException if the response is not successful or has no basic response
   */
  public void setOCSPResponse(OCSPResponse response, TransactionId tid)
      throws RevocationStoreException;
}
