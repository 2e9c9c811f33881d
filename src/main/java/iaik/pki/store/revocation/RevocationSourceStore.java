/*
 * Hands out revocation sources: from the cache, freshly fetched by the retriever of their type,
 * or from the archive, as configured. AbstractRevocationSourceStore implements it, and
 * RevocationFactory builds the store (RevocationSourceStoreImpl wrapped in
 * RevocationSourceStoreCache). Every caller passes the URI before the type.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;

/**
 * A store of revocation sources.
 */
public interface RevocationSourceStore {

  /**
   * Returns a revocation source that can tell the status of a certificate at a date.
   *
   * @param uri the URI of the source (distribution point, responder)
   * @param type the type: "crl" or "ocsp"
   * @param concernedDate the date the status is wanted for
   * @param age the maximum age of cached information in milliseconds (0: up to its next update,
   *          negative: always fetch)
   * @param cert the certificate whose status is wanted
   * @param supplementalRevocationSource a source given by the user for this URI, or null
   * @param useSupplementalRevocationSourceOnly true to use only the user's source
   * @param supplementalRequestData data needed for a fetch (the OCSPRequest for OCSP), or null
   * @param tid the transaction id for logging
   * @return the source, or null if none fits
   * @throws RevocationStoreException if the source cannot be obtained
   */
  public RevocationSource getRevocationSource(String uri, String type, Date concernedDate,
      long age, X509Certificate cert, RevocationSource supplementalRevocationSource,
      boolean useSupplementalRevocationSourceOnly, Collection supplementalRequestData,
      TransactionId tid) throws RevocationStoreException;

  /**
   * Sets the retriever of a type.
   *
   * @param retriever the retriever
   * @param type the type: "crl" or "ocsp"
   * @throws RevocationStoreException if the type is not supported
   */
  public void setRetriever(RevocationInfoRetriever retriever, String type)
      throws RevocationStoreException;

  /**
   * Returns the retriever of a type.
   *
   * @param type the type: "crl" or "ocsp"
   * @return the retriever, or null if none is set
   * @throws RevocationStoreException if the type is not supported
   */
  public RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException;

  /**
   * Sets the archive that fetched CRLs are written to and read from when a fetch fails.
   *
   * @param archive the archive, or null for none
   */
  public void setArchive(Archive archive);

  /**
   * Configures the store.
   *
   * @param config the revocation configuration
   * @throws RevocationStoreException if the store cannot be configured (again)
   */
  public void configure(RevocationConfiguration config) throws RevocationStoreException;
}
