/*
 * Fetches revocation information for a revocation source from the source's URI: CRLRetriever
 * downloads CRLs, OCSPRetriever sends OCSP requests. The revocation source store keeps one
 * retriever per type.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.util.Collection;

/**
 * Fills revocation sources from their URI.
 */
public interface RevocationInfoRetriever {

  /**
   * Fetches the document of a fresh revocation source from its URI, fills it in and sets the
   * download time.
   *
   * @param source the source to fill; its type must be the retriever's
   * @param supplementalRequestData data needed for the request (the OCSPRequest for OCSP), or
   *          null
   * @param tid the transaction id for logging
   * @throws RevocationStoreException if the document cannot be fetched in time or is not usable
   */
  public void update(RevocationSource source, Collection supplementalRequestData,
      TransactionId tid) throws RevocationStoreException;

  /**
   * Sets the timeout of a fetch.
   *
   * @param timeout the timeout in milliseconds, not negative; 0 means no timeout
   */
  public void setTimeout(int timeout);
}
