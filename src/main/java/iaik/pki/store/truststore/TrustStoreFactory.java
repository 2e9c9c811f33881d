/*
 * Entry point for obtaining trust stores. The single factory registers the memory, directory and
 * db2 trust store handlers by their type and dispatches on TrustStoreProfile.getType(); the
 * handlers keep one store per profile id.
 */
package iaik.pki.store.truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * Factory of {@link TrustStore} instances.
 */
public class TrustStoreFactory {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The handlers, by supported type. */
  protected Hashtable handlers_ = new Hashtable();

  /**
   * Protected constructor, for singleton reasons.
   */
  protected TrustStoreFactory() {
    // TODO(issue 3, stores): register MemoryTrustStoreHandler, DirectoryTrustStoreHandler and
    // DB2TrustStoreHandler with addTrustStoreHandler.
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
    // TODO(issue 3, stores): lazy singleton as in CertStoreFactory; dispatch to the handler
    // registered under profile.getType(), else TrustStoreException.
    throw new UnsupportedOperationException("not yet implemented");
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
