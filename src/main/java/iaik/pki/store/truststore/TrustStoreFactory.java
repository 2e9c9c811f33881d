/*
 * Entry point for obtaining trust stores. The single factory registers the memory, directory and
 * db2 trust store handlers by their type and dispatches on TrustStoreProfile.getType(); the
 * handlers keep one store per profile id.
 */
package iaik.pki.store.truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.db2truststore.DB2TrustStoreHandler;
import iaik.pki.store.truststore.directorytruststore.DirectoryTrustStoreHandler;
import iaik.pki.store.truststore.memorytruststore.MemoryTrustStoreHandler;

import java.util.Hashtable;

/**
 * Factory of {@link TrustStore} instances.
 */
public class TrustStoreFactory {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The single instance, created on first use. */
  private static TrustStoreFactory instance_ = null;

  /** The handlers, by supported type. */
  protected Hashtable handlers_ = new Hashtable();

  /**
   * Protected constructor, for singleton reasons.
   */
  protected TrustStoreFactory() {
    addTrustStoreHandler(new MemoryTrustStoreHandler());
    addTrustStoreHandler(new DirectoryTrustStoreHandler());
    addTrustStoreHandler(new DB2TrustStoreHandler());
  }

  /**
   * Returns the trust store of a profile, the same store for the same profile id.
   *
   * @param profile the profile; must not be null
   * @param tid the transaction id for logging
   * @return the trust store
   * @throws TrustStoreException if the type is not supported or the store cannot be created
   */
  public static TrustStore getInstance(TrustStoreProfile profile, TransactionId tid)
      throws TrustStoreException {
    if (profile == null) {
      throw new NullPointerException("Argument \"profile\" must not be null.");
    }
    synchronized (TrustStoreFactory.class) {
      if (instance_ == null) {
        instance_ = new TrustStoreFactory();
      }
    }
    return instance_.getTrustStore(profile, tid);
  }

  /**
   * Returns the trust store of a profile from the handler registered under its type.
   *
   * @param profile the profile; must not be null
   * @param tid the transaction id for logging
   * @return the trust store
   * @throws TrustStoreException if the type is not supported or the store cannot be created
   */
  protected synchronized TrustStore getTrustStore(TrustStoreProfile profile, TransactionId tid)
      throws TrustStoreException {
    AbstractTrustStoreHandler handler =
        (AbstractTrustStoreHandler) handlers_.get(profile.getType());
    if (handler == null) {
      throw new TrustStoreException("TrustStoreType not supported " + profile.getType(), null,
          getClass().getName() + ":1");
    }
    return handler.getTrustStore(profile, tid);
  }

  /**
   * Registers a handler under its supported type, replacing one of the same type.
   *
   * @param handler the handler; must not be null
   */
  public synchronized void addTrustStoreHandler(AbstractTrustStoreHandler handler) {
    if (handler == null) {
      throw new NullPointerException("Cannot register null as trust store handler");
    }
    handlers_.put(handler.getSupportedType(), handler);
  }
}
