/*
 * Entry point for obtaining configured certstores. getInstance lazily creates one shared factory,
 * whose constructor registers a handler for each built-in store type. getCertStore then looks up
 * the handler registered under params.getType() and lets it create or return the store. Handlers
 * that extend AbstractCachedCertStoreHandler return the same store for a repeated id, so for those
 * types repeated getInstance calls with one id yield the same object.
 */
package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.Collection;
import java.util.Hashtable;

/**
 * a factory to create configured certstores.
 * 
 */
public class CertStoreFactory {

  /**
   * Instance of certstore factory.
   */
  private static CertStoreFactory instance_ = null;

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Maps a store type string to the single handler for that type. It is filled by the constructor
   * and by addCertStoreHandler.
   */
  protected Hashtable handlers_ = new Hashtable();

  /**
   * protected constructor basically for singleton reasons.
   */
  protected CertStoreFactory() {
    // A later handler that reports the same type as an earlier one would replace it, so
    // registration order matters only for duplicate types.
    addCertStoreHandler(new DBCertStoreHandler());
    addCertStoreHandler(new DirectoryCertStoreHandler());
    addCertStoreHandler(new LDAPCertStoreHandler());
    addCertStoreHandler(new MemoryCertStoreHandler());
    addCertStoreHandler(new DB2CertStoreHandler());
    addCertStoreHandler(new IndexedDirectoryCertStoreHandler());
  }

  /**
   * sets the CertStoreFactory.
   * 
   * @param factory
   *          a factory that implements the used Certstores
   */
  public synchronized void setCertStoreFactory(CertStoreFactory factory) {
    if (null == factory) {
      throw new NullPointerException("factory must not be set to null");
    }
    // As an instance method, this needs an existing factory to be called on. It swaps the static
    // instance used by all later getInstance calls, while callers already holding the old factory
    // keep using it.
    instance_ = factory;
  }

  /**
   * returns Certstore object with specific params *
   * 
   * @param transactionId
   *          for logging
   * @param configuration
   *          is the Certstore parameters for this Factory.
   * @return the CertStore instance.
   * @throws CertStoreException
   *           on error
   */
  public static CertStore getInstance(CertStoreParameters configuration, TransactionId transactionId)
      throws CertStoreException {
    if (null == configuration) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }
    // Same double-checked lazy creation as in CertSelectorFactory. The Class object of this class
    // is the lock, and the inner test prevents a second factory.
    if (null == instance_) {
        synchronized(CertStoreFactory.class) {
            if (null == instance_) {
                instance_ = new CertStoreFactory();
            }
        }
    }
    return instance_.getCertStore(configuration, transactionId);
  }

  /**
   * returns Certstore object with specific params *
   * 
   * @param parameters
   *          is the Certstore parameters for this Factory.
   * @param transactionId
   *          for logging
   * @return the CertStore instance.
   * @throws CertStoreException
   *           on error
   */
  protected synchronized CertStore getCertStore(CertStoreParameters parameters, TransactionId transactionId)
      throws CertStoreException {

    if (null == parameters) {
      throw new NullPointerException("certstore parameters must not be null");
    }

    // create CertStore
    if (handlers_.containsKey(parameters.getType())) {
      // containsKey and get run under this factory's lock, which add and remove also take, so the
      // handler cannot disappear between the two calls.
      CertStoreHandler handler = (CertStoreHandler) handlers_.get(parameters.getType());
      return handler.getCertStore(parameters, transactionId);
    }

    // Reached for any type with no registered handler, such as a type string no handler reports or
    // one whose handler has been removed.
    throw new CertStoreException("CertStoreType not supported " + parameters.getType(), null,
        getClass().getName() + ":1");
  }

  /**
   * adds a new CertStoreHandler.
   * 
   * @param certHandler
   *          to add
   */
  public synchronized void addCertStoreHandler(CertStoreHandler certHandler) {
    if (null == certHandler) {
      throw new NullPointerException("Cannot register null as cert store handler");
    }
    handlers_.put(certHandler.getSupportedCertStoreType(), certHandler);
  }

  /**
   * removes a CertStoreHandler.
   * 
   * @param certHandler
   *          to remove
   */
  public synchronized void removeCertStoreHandler(CertStoreHandler certHandler) {
    if (null == certHandler) {
      throw new NullPointerException("Cannot remove null from cert store handler list");
    }
    handlers_.remove(certHandler.getSupportedCertStoreType());
  }

  /**
   * returns a collections of the registered CertStoreHandlers.
   * 
   * @return the registered handlers.
   */
  public Collection getRegisteredHanders() {
    // Hashtable.values() returns a live view, so later additions or removals show up in the
    // collection returned here.
    return handlers_.values();
  }

}
