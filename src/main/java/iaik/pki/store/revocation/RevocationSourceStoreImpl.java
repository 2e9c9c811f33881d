/*
 * Gets revocation information for a URI and type by asking the retriever registered for that type,
 * and falls back to the archive when retrieval fails or the certificate has expired. A source from
 * the retriever is returned only if acceptRevocationSource approves it for the concerned date and
 * the certificate's notAfter; accepted CRLs are also written to the archive. configure must be
 * called exactly once before getRevocationSource, and setRetriever must have been called for the
 * requested type. The configuration, archive and retriever map are shared by all callers of the
 * store.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Default implementation of RevocationSourceStore, that
 * retrieves revocation sources and falls back to the archive
 */
class RevocationSourceStoreImpl extends AbstractRevocationSourceStore
{
  /**
   * May stay null: archiving is then only logged, and the archive fallback in getRevocationSource
   * returns null.
   */
  protected Archive archive_;
  /**
   * Maps a revocation source type string to its retriever. It is synchronized because getRetriever
   * and getRevocationSource read it without holding the store's lock.
   */
  protected Map retrievers_ = Collections.synchronizedMap(new Hashtable());
  /**
   * Null until configure runs; getRevocationSource throws while it is null.
   */
  protected RevocationConfiguration config_;
  
  public RevocationSourceStoreImpl() {
    super();
  }
  
  /**
   * @see RevocationSourceStore#configure(RevocationConfiguration)
   */
  public synchronized void configure(RevocationConfiguration config) throws RevocationStoreException {
    if (config == null) {
      throw new NullPointerException("Revocationconfig must not be null");
    }    
    // Only the first configuration is kept; a second call throws instead of replacing it.
    if (config_ == null) {
      config_ = config;
    } else {
      throw new RevocationStoreException("Revocation store already configured",
          null, new StringBuffer(getClass().getName()).append(":5").
          toString());
    }
  }
  
  /**
   * @see RevocationSourceStore#setArchive(Archive)
   */
  public synchronized void setArchive(Archive archive)
  {
    archive_ = archive;
  }
  
  /**
   * @see RevocationSourceStore#setRetriever(RevocationInfoRetriever, String)
   */
  public synchronized void setRetriever(RevocationInfoRetriever retriever, String revocationSourceType) throws RevocationStoreException
  {
    if (retriever == null) {
      throw new NullPointerException("Retriever mustn't be null");      
    }
    if(!RevocationSourceTypes.ALL.contains(revocationSourceType)) {
      throw new RevocationStoreException(new StringBuffer(
          "Invalid revocation source type (").
          append(revocationSourceType).
          append("). Must be one of \"").
          append(RevocationSourceTypes.CRL).
          append("\" or \"").
          append(RevocationSourceTypes.OCSP).
          append("\".").
          toString(), null, 
          new StringBuffer(getClass().getName()).append(":1").
          toString());
    }
    // A later call for the same type replaces the earlier retriever.
    retrievers_.put(revocationSourceType, retriever);
  }
  
  /**
   * @see RevocationSourceStore#getRetriever(String)
   */
  public RevocationInfoRetriever getRetriever(String revocationSourceType) throws RevocationStoreException
  {
    if (!RevocationSourceTypes.ALL.contains(revocationSourceType)) {
      throw new RevocationStoreException(new StringBuffer(
          "Invalid revocation source type (").
          append(revocationSourceType).
          append("). Must be one of \"").
          append(RevocationSourceTypes.CRL).
          append("\" or \"").
          append(RevocationSourceTypes.OCSP).
          append("\".").
          toString(), null, 
          new StringBuffer(getClass().getName()).append(":2").
          toString());
    }
    return (RevocationInfoRetriever)retrievers_.get(revocationSourceType);
  }
  
  /**
   * archive revocation Source
   * 
   * @param type the revocation source type
   * @param uri the uri AND archive key
   * @param revocationSource the revocationSource
   * @param supplementalData any supplemental data (e.g. if the OCSPServerInfo used to retrieve the status in <code>revocationSource</code>), 
   *                         may be <code>null</code>
   * @param tid the transaction id
   * 
   * @throws ArchiveException if archiving goes wrong
   */
  void archiveRevocationSource(String type, String uri, RevocationSource revocationSource, Collection supplementalData, TransactionId tid) throws ArchiveException {
    // Reads config_ without a null check, so configure must have run first.
    if (config_.archiveRevocationInfo(type, uri)) {
      if (archive_ != null) {
        log_.info(tid, "Archiving revocation information", null);
          
        // Only CRLs are stored, keyed by the URI and stamped with the source's getTime value;
        // other types are only logged.
        if (RevocationSourceTypes.CRL.equals(type)) {
          // archive the CRL
          try {
            // the revocationSource's archive key is the same as the cache key
            archive_.add(type, uri, revocationSource.toByteArray(), revocationSource.getTime(), null, tid);
          } catch (ArchiveException ax) {
            // Archive failures are logged and not rethrown, so the caller still gets the source it
            // already accepted.
            log_.error(tid, "Error on adding CRL revocation source to archive", ax);
          } catch (RevocationStoreException rx) {
            log_.error(tid, "Error on adding CRL revocation source to archive", rx);
          }
        } else {
          log_.warn(tid, new StringBuffer("Archiving of ").
              append(type).
              append(" not supported").
              toString(), null);
        }
      } else {
        log_.info(tid, new StringBuffer("No ").
            append(type).
            append(" archive available.").toString(), null);
      }
    } else {
      log_.info(tid, "Archiving disabled.", null);
    }
  }
  
  /**
   * @see RevocationSourceStore#getRevocationSource(String, String, Date, long, X509Certificate, RevocationSource, boolean, Collection, TransactionId)
   */
  public RevocationSource getRevocationSource(
      String uri, 
      String type, 
      Date concernedDate,
      long age, 
      X509Certificate cert, 
      RevocationSource supplementalRevocationSource,
      boolean useSupplementalRevocationSourceOnly,
      Collection supplementalRequestData,
      TransactionId tid)
      throws RevocationStoreException
  {
    if (config_ == null) {
      throw new RevocationStoreException(
          "Revocation source store not yet configured",
          null, 
          new StringBuffer(getClass().getName()).append(":6").toString());

    }
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new RevocationStoreException(new StringBuffer(
          "Unknown revocation source type ").
          append(type).
          toString(), null, 
          new StringBuffer(getClass().getName()).append(":7").toString());
    }
    
    Date currentDate = getCurrentDate();
    
    Date notAfter = cert.getNotAfter();
    
    // A concerned date in the future only produces a warning; processing continues.
    if (compareDates(concernedDate, currentDate) > 0) {
      log_.warn(tid, "Trying to download revocation information from the future (please synchronize system times)", null);
    }
    
    // to make things easier, just create a new revocation source
    // and update it
    RevocationSource source = RevocationFactory.
        getInstance(tid).
          createRevocationSource(uri, type);
    
    // A valid type with no registered retriever is an error and not a fallback to the archive.
    RevocationInfoRetriever retr = 
      (RevocationInfoRetriever)retrievers_.get(type);
    if (retr == null) {
      throw new RevocationStoreException(
        new StringBuffer(
          "Revocation Source Type ").
          append(type).
          append("not supported").toString(),
        null, new StringBuffer(
            getClass().getName()).append(":2").toString());
    }

    // give the Supplemental Request data to the retriever
    
    try { 
      // try to get the revocation info from the remote server
      retr.update(source, supplementalRequestData, tid);
      // Only a source that passes acceptance is archived and returned.
      if (acceptRevocationSource(source, concernedDate, notAfter, tid)) {
        // archive it
        archiveRevocationSource(type, uri, source, null, tid);

        return source;
      } else {
        // A rejected source while the certificate is still valid ends the lookup with null. For
        // example, if notAfter is tomorrow the result is null; if notAfter was last year the code
        // goes on to the archive.
        if (compareDates(currentDate, notAfter) <= 0) {
          return null;
        }
      }
    } catch (RevocationStoreException rx) {
      // Any retrieval failure goes on to the archive, whether or not the certificate has expired.
      log_.info(tid, "Cannot get revocation information from url, trying from archive", null);
    }
    
    log_.debug(tid, "Trying to get revocation info from archive.", null);
    // try to get the revocation info from the archive
    if (archive_ == null) {
      log_.info(tid, "Archiving disabled.", null);
      return null;
    }
    
    // The archive is queried by type and URI, passing the concerned date and the certificate's
    // notBefore.
    InputStream is = 
      archive_.get(type, uri, concernedDate, cert.getNotBefore(), tid);
    
    if (is == null) {
      return null;
    }
    
    try {
      // The same source object created for the retriever is filled from the archived stream.
      source.readFrom(is, tid);
    } finally {
      try {
        // Closing in finally releases the stream even if readFrom throws; an IOException on close
        // is ignored.
        is.close();
      } catch (IOException e) {
        // the data has been read or has failed already
      }
    }
    
    // Archived data must pass the same acceptance check as freshly retrieved data; otherwise the
    // result is null.
    if (!acceptRevocationSource(source, concernedDate, notAfter, tid)) {
      return null;
    }
    
    return source;
  }
}
