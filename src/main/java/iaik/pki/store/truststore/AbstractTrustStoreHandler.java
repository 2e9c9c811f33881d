/*
 * Base of the trust store handlers that TrustStoreFactory registers by type. getTrustStore checks
 * the profile's type against getSupportedType and keeps one store per profile id, as
 * AbstractCachedCertStoreHandler does for cert stores, so that a profile with the same id (such as
 * SimplePKI's "ts-01") gets the same store back on every call.
 */
package iaik.pki.store.truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * Base class of the trust store handlers; one store per profile id.
 */
public abstract class AbstractTrustStoreHandler {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The stores created so far, by profile id. */
  protected Hashtable existingStores_ = new Hashtable();

  /**
   * Returns the trust store type this handler serves.
   *
   * @return the type, such as "memory"
   */
  public abstract String getSupportedType();

  /**
   * Creates a new trust store for a profile.
   *
   * @param profile the profile, of the supported type
   * @param tid the transaction id for logging
   * @return the new store
   * @throws TrustStoreException if the store cannot be created
   */
  protected abstract TrustStore createNewStore(TrustStoreProfile profile, TransactionId tid)
      throws TrustStoreException;

  /**
   * Returns the trust store of a profile: the one already created for the profile's id, or a new
   * one.
   *
   * @param profile the profile; must not be null
   * @param tid the transaction id for logging
   * @return the trust store
   * @throws TrustStoreException if the type does not match or the store cannot be created
   */
  public synchronized TrustStore getTrustStore(TrustStoreProfile profile, TransactionId tid)
      throws TrustStoreException {
    if (profile == null) {
      throw new NullPointerException("TrustStoreProfile must not be null");
    }
    if (!getSupportedType().equals(profile.getType())) {
      throw new TrustStoreException("Cannot deal with this trust store type", null,
          getClass().getName() + ":0");
    }
    TrustStore ts = (TrustStore) existingStores_.get(profile.getId());
    if (ts == null) {
      // cached only after creation succeeded, so a failed creation is tried again later
      ts = createNewStore(profile, tid);
      existingStores_.put(profile.getId(), ts);
    }
    return ts;
  }
}
