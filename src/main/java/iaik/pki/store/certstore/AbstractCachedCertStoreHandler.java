/*
 * Base for CertStoreHandlers that hand out one CertStore per id. getCertStore first checks the
 * parameter type against getSupportedCertStoreType. It then returns a store already cached under
 * params.getId(), or else asks the subclass's createNewCertStore for a new one and caches it. The
 * cache belongs to each handler instance and is never emptied here, so a store stays reachable for
 * as long as the handler lives.
 */
package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * @see CertStoreHandler this Abstract handler ensures that the CertStoreFactory only returns one
 *      instance of a CertStore per id. If a request is placed for a CertStore with the same id and type
 *      that is already initialized, this existing instance is returned.
 */
public abstract class AbstractCachedCertStoreHandler implements CertStoreHandler {

  protected static Log log_ = LogFactory.getLog("pki");

  // maps registered CertStoreParameters CertStores by ID
  protected Hashtable existingCertStores_ = new Hashtable();

  /**
   * @param params
   *          to configure the CertStore
   * @param transactionId
   *          for logging
   * 
   * @return a new CertStore instance configured by params.
   * 
   * @throws CertStoreException
   *           if the params are not compatible with this type of CertStore
   */
  protected abstract CertStore createNewCertStore(CertStoreParameters params, TransactionId transactionId)
      throws CertStoreException;

    /* @see
     * iaik.pki.store.certstore.CertStoreHandler#getCertStore(iaik.pki.store.certstore.CertStoreParameters,
     * iaik.logging.TransactionId)
     */
  public CertStore getCertStore(CertStoreParameters params, TransactionId transactionId) throws CertStoreException {
    if (params == null) {
      throw new NullPointerException("CertStoreParameters must not be null");
    }
    // first check if the type of the store is correct
    if (!params.getType().equals(getSupportedCertStoreType())) {
      throw new CertStoreException("Cannot deal with this cert store type", null, getClass().getName() + ":0");
    }
    // check if already in the CertStores

    CertStore cs = (CertStore) existingCertStores_.get(params.getId());
    // Only the id decides a cache hit. Any other settings in a second params object with the same
    // id are ignored, and the first store is returned.
    if (cs != null) {

      // Guards against a cached store whose own parameters report a different type. By this point
      // the requested type already equals the supported one.
      if (cs.getParameters().getType().equals(params.getType())) {
        return cs;
      } else {
        throw new CertStoreException("Found certstore with same id but different type", null, getClass().getName()
            + ":1");
      }

    }

    // The store is cached only after creation succeeds, so a failing createNewCertStore leaves
    // nothing cached and a later call tries again.
    cs = createNewCertStore(params, transactionId);
    existingCertStores_.put(params.getId(), cs);
    return cs;

  }

    /* @see
     * iaik.pki.store.certstore.CertStoreHandler#getSupportedCertStoreType()
     */
  public abstract String getSupportedCertStoreType();

}
