/*
 * Builds the revocation source store and creates revocation sources and revocation infos. It
 * lives in this package because the store and source classes it creates are package-private.
 * PKIFactory.configure calls configure on every configuration; each call builds a new store,
 * because a RevocationSourceStoreImpl can be configured only once.
 */
package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory of the revocation source store, revocation sources and revocation infos.
 */
public class RevocationFactory {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The single instance. */
  protected static RevocationFactory instance_ = new RevocationFactory();

  /** The number of CRLs and of OCSP responses each cache of a store holds. */
  protected static final int CACHE_SIZE = 100;

  /** The store built by the last configure call. */
  protected RevocationSourceStore store_;

  /**
   * Protected constructor, for singleton reasons.
   */
  protected RevocationFactory() {
  }

  /**
   * Returns the single instance.
   *
   * @param tid the transaction id for logging
   * @return the factory
   */
  public static RevocationFactory getInstance(TransactionId tid) {
    return instance_;
  }

  // ---------------------------------------------------------------------------

  /**
   * Builds a new revocation source store: a RevocationSourceStoreImpl configured with the
   * configuration, the archive, a CRLRetriever and an OCSPRetriever with the timeout, wrapped in
   * a RevocationSourceStoreCache.
   *
   * @param config the revocation configuration; must not be null
   * @param archive the archive, or null for none
   * @param timeout the download timeout in milliseconds, not negative
   * @param tid the transaction id for logging
   * @throws RevocationStoreException if the store cannot be set up
   */
  public synchronized void configure(RevocationConfiguration config, Archive archive,
      int timeout, TransactionId tid) throws RevocationStoreException {
    RevocationSourceStoreImpl impl = new RevocationSourceStoreImpl();
    impl.configure(config);
    impl.setArchive(archive);
    RevocationInfoRetriever crlRetriever = new CRLRetriever();
    crlRetriever.setTimeout(timeout);
    impl.setRetriever(crlRetriever, RevocationSourceTypes.CRL);
    RevocationInfoRetriever ocspRetriever = new OCSPRetriever();
    ocspRetriever.setTimeout(timeout);
    impl.setRetriever(ocspRetriever, RevocationSourceTypes.OCSP);
    Cache crlCache, ocspCache;
    try {
      crlCache = CacheFactory.getInstance(false, CACHE_SIZE, 0);
      ocspCache = CacheFactory.getInstance(false, CACHE_SIZE, 0);
    } catch (UtilsException e) {
      throw new RevocationStoreException("Cannot create the revocation source caches", e,
          getClass().getName() + ":2");
    }
    store_ = new RevocationSourceStoreCache(impl, crlCache, ocspCache);
    log_.debug(tid, "Revocation source store configured, timeout " + timeout + " ms", null);
  }

  /**
   * Returns the store built by the last configure call.
   *
   * @return the store, or null before the first configure
   */
  public synchronized RevocationSourceStore getRevocationSourceStore() {
    return store_;
  }

  // ---------------------------------------------------------------------------

  /**
   * Creates an empty revocation source of a type.
   *
   * @param uri the URI of the source; must not be null ("pki:dummy" for user-given sources)
   * @param type "crl" (a CRLRevocationSource) or "ocsp" (an OCSPRevocationSource)
   * @return the new source
   * @throws RevocationStoreException if the type is not supported
   */
  public RevocationSource createRevocationSource(String uri, String type)
      throws RevocationStoreException {
    if (RevocationSourceTypes.CRL.equals(type)) {
      return new CRLRevocationSourceImpl(uri);
    }
    if (RevocationSourceTypes.OCSP.equals(type)) {
      return new OCSPRevocationSourceImpl(uri);
    }
    throw new RevocationStoreException("Revocation source type not supported: " + type, null,
        getClass().getName() + ":1");
  }

  /**
   * Creates the record of one revocation source used for a certificate.
   *
   * @param cert the certificate whose status was checked
   * @param source the revocation source used, may be null
   * @return the record
   */
  public RevocationInfo createRevocationInfo(X509Certificate cert, RevocationSource source) {
    List sources = new ArrayList(1);
    if (source != null) {
      sources.add(source);
    }
    return new RevocationInfo(cert, sources);
  }

  /**
   * Creates the record of the revocation sources used for a certificate.
   *
   * @param cert the certificate whose status was checked
   * @param sources the RevocationSource objects used, may be null
   * @return the record
   */
  public RevocationInfo createRevocationInfo(X509Certificate cert, List sources) {
    return new RevocationInfo(cert, sources);
  }
}
