package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * RevocationSourceStore implementation which supports caching of revocation sources
 */
class RevocationSourceStoreCache extends AbstractRevocationSourceStore {
  protected RevocationSourceStore delegate_;
  /**
   * Cache keys whose download is currently running. Always read and changed while holding this
   * object's monitor, and waiters on that monitor are woken after every change.
   */
  protected Set downloadInProgress_ = new HashSet();
  protected Cache crlCache_;
  protected Cache ocspCache_;
  
  /**
   * Constructor
   * 
   * @param delegate the RevocationSourceStore implementation which should be wrapped
   * @param crlCache the cache implementation for cached CRLs, <code>null</code> if caching should be turned off for CRLs
   * @param ocspCache the cache implementation for cached OCSP responses, <code>null</code> if caching should be turned off for OCSP responses
   */
  public RevocationSourceStoreCache(RevocationSourceStore delegate, Cache crlCache, Cache ocspCache) {
    // A null cache disables caching for that type only. Such requests still go through the
    // supplemental-source checks and then straight to the delegate.
    super();
    
    if (delegate == null) {
      throw new NullPointerException("Delegate mustn't be null");
    }
    delegate_ = delegate;
    crlCache_ = crlCache;
    ocspCache_ = ocspCache;
  }
  
  /**
   * @see RevocationSourceStore#setArchive(Archive archive)
   */
  public void setArchive(Archive archive) {
    delegate_.setArchive(archive);
  }

  /**
   * @see RevocationSourceStore#setRetriever(RevocationInfoRetriever, String)
   */
  public void setRetriever(RevocationInfoRetriever retriever, String revocationSourceType) throws RevocationStoreException {
    delegate_.setRetriever(retriever, revocationSourceType);
  }

  /**
   * @see RevocationSourceStore#getRetriever(String)
   */
  public RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException {
    return delegate_.getRetriever(type);
  }

  /**
   * @see RevocationSourceStore#getRevocationSource(String, String, Date, long, X509Certificate, RevocationSource, boolean, Collection, TransactionId)
   */
  public RevocationSource getRevocationSource(String uri, String type, Date concernedDate, long age, X509Certificate cert, RevocationSource supplementalRevocationSource, boolean useSupplementalRevocationSourceOnly, Collection requestInfo, TransactionId tid) throws RevocationStoreException {
    if (uri == null) {
      throw new NullPointerException("Parameter \"uri\" must not be null");
    }
    if (concernedDate == null) {
      throw new NullPointerException("Parameter \"concernedDate\" must not be null");
    }
    if (type == null) {
      throw new NullPointerException("Parameter \"type\" must not be null");
    }

    // cert is dereferenced before anything else, so it must be non-null even when only the
    // supplemental source is used.
    Date notAfter = cert.getNotAfter();
    
    if (useSupplementalRevocationSourceOnly) {
      // check supplemental revocation source validity
      if (supplementalRevocationSource == null) {
        log_.debug(tid, "Should use supplemental revocation source only, but no appropriate supplemental revocation source found.", null);
        return null;
      }
      
      if (acceptRevocationSource(supplementalRevocationSource, concernedDate, notAfter, tid)) {
        log_.debug(tid, "Using supplemental revocation source.", null);
        return supplementalRevocationSource;
      } else {
        log_.debug(tid, "Could no accept Supplemental revocation source.", null);
        return null;
      }       
    }
    
    // Only CRL and OCSP have caches. Any other type gets null here and goes straight to the
    // delegate.
    Cache cache = getCache(type);
    Object cacheKey = null;
    
    if (cache == null) {
      log_.debug(tid, new StringBuffer("Caching for ").
          append(type).append(" disabled").toString(), null);
      // do not return here!
    } else {
      // CRLs are keyed by uri, so all certificates sharing a distribution point share one entry.
      // OCSP responses are keyed per certificate.
      cacheKey = createCacheKey(type, cert, uri);
    }
    
    // check supplemental revocation source
    if (supplementalRevocationSource != null) {
      // A stale supplemental source is returned only when no real uri exists ("pki:dummy").
      // Otherwise it falls through to the cache and delegate.
      if (newRevocationInfoAvailable(supplementalRevocationSource, age, tid)) {
        // we should have newer revocation info -> download it
        // if we have a download-uri available (and therefore our possession should be OK)
        if (uri.equals("pki:dummy")) {
          if (acceptRevocationSource(supplementalRevocationSource, concernedDate, notAfter, tid)) {
            log_.warn(tid, "Newer revocation info should exist, but no download uri available.", null);
            return supplementalRevocationSource;
          } else {
            log_.debug(tid, "Could not accept supplemental revocation source and no download uri available.", null);
            return null;
          }
        }
      } else if (acceptRevocationSource(supplementalRevocationSource, concernedDate, notAfter, tid)) {
        // supplemental revocation info valid and acceptable
        // if we have a download-uri available (and therefore our possession should be OK) then archive it
        // and add to cache
        if (!uri.equals("pki:dummy")) {
          ((RevocationSourceStoreImpl)delegate_).archiveRevocationSource(type, uri, supplementalRevocationSource, null, tid);
          // An accepted supplemental source with a real uri is archived first, through a cast that
          // requires the delegate to be a RevocationSourceStoreImpl. Only then is it cached.
          if (cache != null) {
            cache.addToCache(cacheKey, supplementalRevocationSource);
          }
        }
        log_.debug(tid, "Using supplemental revocation source.", null);
        return supplementalRevocationSource;
      }
      // else: do not use the supplemental revocation, ask cache and if not available go to delegate (i.e. archive), do not archive
    }
    
    if (cache == null) {
      // The supplemental source is never handed on to the delegate.
      return delegate_.getRevocationSource(uri, type, concernedDate, age, cert, null, false, requestInfo, tid);
    }
      
    RevocationSource revocationSource = (RevocationSource)cache.getFromCache(cacheKey);
    
    if (revocationSource == null) {
      // put download in progress & wait
      synchronized (this) {
        // Block while another thread fetches this key. Interrupts are swallowed and the wait
        // resumes, so the interrupt status is lost.
        while (downloadInProgress_.contains(cacheKey)) {
          try {
            wait();
          } catch (InterruptedException e) { 
            // IGNORE
          }
        }
          
        // Re-read after waiting, because the other thread may have filled the entry. Only a thread
        // that still finds nothing marks the key, so only one download per key runs at a time.
        revocationSource = (RevocationSource)cache.getFromCache(cacheKey);
        
        if (revocationSource == null) {
          // really still not in cache, put the download in progress
          downloadInProgress_.add(cacheKey);
        }
        notifyAll();
      }
    }
    
    if (revocationSource == null) {
      log_.debug(tid, "Revocation source not in cache", null);
      try {
        RevocationSource rs = delegate_.getRevocationSource(uri, type, concernedDate, age, cert, null, false, requestInfo, tid);
        if (rs != null) {
          // A null result is not cached. Woken waiters then find nothing and each start their own
          // download.
          cache.addToCache(cacheKey, rs);
        }
        
        return rs;
      } finally {
        // The marker must be cleared and waiters woken even when the delegate throws; otherwise
        // every later request for this key waits forever.
        synchronized (this) {
          downloadInProgress_.remove(cacheKey);
          notifyAll();
        }
      }
    }
    
    // A cached entry is refreshed here only when its type matches the requested type.
    if (revocationSource.getType().equals(type) 
        && newRevocationInfoAvailable(revocationSource, age, tid)) {
      synchronized (this) {
        while (downloadInProgress_.contains(cacheKey)) {
          try {
            wait();
          } catch (InterruptedException e) { 
            // IGNORE
          }
        }
        // Another thread may have refreshed the entry while this one waited, so staleness is
        // checked again on the current entry; an entry gone from the cache meanwhile is fetched.
        revocationSource = (RevocationSource)cache.getFromCache(cacheKey);
        
        if (revocationSource == null || newRevocationInfoAvailable(revocationSource, age, tid)) {
          // really still not in cache, put the download in progress
          downloadInProgress_.add(cacheKey);
        }
        notifyAll();
      }
      
      // download only if nobody else has downloaded it in the meantime
      if (revocationSource == null || (revocationSource.getType().equals(type) 
          && newRevocationInfoAvailable(revocationSource, age, tid))) {
        log_.info(tid, "New Revocation info should exist, downloading", null);
        try {
          RevocationSource rso = delegate_.getRevocationSource(uri, type, concernedDate, age, cert, null, false, requestInfo, tid);
          if (rso != null) {
            cache.addToCache(cacheKey, rso);
          }
          
          return rso;
        } finally {
          synchronized (this) {
            downloadInProgress_.remove(cacheKey);
            notifyAll();
          }
        }
      }
    }
    
    // fall through here if caches revocationSource is valid
    if (acceptRevocationSource(revocationSource, concernedDate, notAfter, tid)) {
      log_.debug(tid, "Returning Revocation source from cache", null);
      return revocationSource;
    }

    // put download in progress & wait
    synchronized (this) {
      while (downloadInProgress_.contains(cacheKey)) {
        try {
          wait();
        } catch (InterruptedException e) { 
          // IGNORE
        }
      }
        
      revocationSource = (RevocationSource)cache.getFromCache(cacheKey);
      
      // The cached entry does not fit this request, so it is fetched in the foreground under the
      // same one-download-per-key marker.
      if (revocationSource == null || !acceptRevocationSource(revocationSource, concernedDate, notAfter, tid)) {
        // really still not in cache or cannot accept revocation source -> get it in the foreground, put the download in progress
        downloadInProgress_.add(cacheKey);
      }
      notifyAll();
    }
    
    // While this thread waited, another may have stored an entry that fits.
    if (revocationSource != null && acceptRevocationSource(revocationSource, concernedDate, notAfter, tid)) {
      log_.debug(tid, "Returning Revocation source from cache", null);
      return revocationSource;
    }

    try {
      RevocationSource rs = delegate_.getRevocationSource(uri, type, concernedDate, age, cert, null, false, requestInfo, tid);
      if (rs != null) {
        cache.addToCache(cacheKey, rs);
      }
      
      return rs;
    } finally {
      synchronized (this) {
        downloadInProgress_.remove(cacheKey);
        notifyAll();
      }
    }
  }

  /**
   * @see RevocationSourceStore#configure(RevocationConfiguration)
   */
  public void configure(RevocationConfiguration config) throws RevocationStoreException {
    delegate_.configure(config);
  }

  /**
   * determine the appropriate cache
   * 
   * @param type the revocation type
   * @return the cache to use
   */  
  protected Cache getCache(String type) {
    if (type.equals(RevocationSourceTypes.CRL)) {
      return crlCache_;
    } else if (type.equals(RevocationSourceTypes.OCSP)) {
      return ocspCache_;
    }
    return null;
  }
  
  /**
   * create the cache key
   * 
   * 
   * @param type
   * @param cert
   * @param uri
   * @return the cache key
   */
  protected Object createCacheKey(String type, X509Certificate cert, String uri) {
    if (type.equals(RevocationSourceTypes.CRL)) {
      return uri;
    } else if (type.equals(RevocationSourceTypes.OCSP)) {
      return cert;
    }
    // Types other than CRL and OCSP have no key. getCache also returns null for them, so this null
    // is never used as a key.
    return null;
  }

  /**
   * decide whether there might be newer revocation info available
   * for <code>revocationSource</code>,
   * i.e. if new revocation info would be requested
   * 
   * 
   * @param revocationSource the revocationSource in question
   * @param age the age of the revocation info we need
   * @param tid the transaction logging id
   * 
   * @return <code>true</code> if newer may be available,
   *         <code>false</code> otherwise
   */
  protected boolean newRevocationInfoAvailable(RevocationSource revocationSource, long age, TransactionId tid) {
    // age is in milliseconds: it is added to Date.getTime() values below. A negative age always
    // forces a refresh.
    if (age < 0) {
      // always get new if age is not possible to be used (i.e. < 0)
      return true;
    }
    
    Date currentDate = getCurrentDate();
    Date nextUpdate = revocationSource.getNextUpdate();
    
    // With age 0 only nextUpdate counts. A source without nextUpdate is always treated as stale.
    if (age == 0) {
      // always get new if no age possible
      if (nextUpdate == null) {
        return true;
      }
      
      if (compareDates(nextUpdate, currentDate) <= 0) {
        // current Date already beyond nextUpdate
        return true;
      }
      
      return false;
    }
    
    if (age > 0) {
      long lifeCycleTime = revocationSource.getLifeCycleTime();
      
      // Strict mode applies only when the source reports a lifecycle time (not -1) and age is at
      // least that long. Example: thisUpdate 10:00 and age 3600000 make it stale from 11:00.
      // nextUpdate is not consulted in this branch.
      if (lifeCycleTime != -1 && compareDates(new Date(age), new Date(lifeCycleTime)) >= 0) {
        // strict lifecycle management owing to the fact that the revocation source provides lifecycle time information and age is greater or equal to it
        // note that older revocation info is accepted! (thisUpdate ok, but afterwards lifecycle runs out)
        Date thisUpdate = revocationSource.getTime();
        if (compareDates(new Date(thisUpdate.getTime() + age), currentDate) <= 0) {
          // current Date already beyond (thisUpdate + age)
          return true;
        }
      } else {
        // loose lifecycle management
        if (nextUpdate != null) {
          if (compareDates(nextUpdate, currentDate) <= 0) {
            // current Date already beyond nextUpdate
            return true;
          }
        }
    
        // Loose mode: stale once nextUpdate has passed, or once age has elapsed since download.
        // A source that was not downloaded (archived, given by the user) counts from its thisUpdate.
        Date downloadTime = revocationSource.getDownloadTime();
        if (downloadTime == null) {
          downloadTime = revocationSource.getTime();
        }
        if (compareDates(new Date(downloadTime.getTime() + age), currentDate) <= 0) {
          // current Date already beyond (downloadTime + age)
          return true;
        }
      }
    }
    
    return false;
  }
}
