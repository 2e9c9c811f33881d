/*
 * Registers under the type "db2" and builds each new store as a DB2TrustStore wrapped in a
 * TrustStoreCache.
 */
package iaik.pki.store.truststore.db2truststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreCache;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * DB2TrustStoreHandler.  Creates new DB2TrustStores wrapped in a TrustStoreCache.
 * @see iaik.pki.store.truststore.db2truststore.DB2TrustStore
 */
public class DB2TrustStoreHandler extends AbstractTrustStoreHandler {

    public String getSupportedType() {
        return "db2";
    }

    protected TrustStore createNewStore(TrustStoreProfile profile,
            TransactionId tid) throws TrustStoreException {
        // Constructor errors from DB2TrustStore, such as a non-numeric profile id, propagate as a
        // TrustStoreException before any cache is created.
        return new TrustStoreCache(new DB2TrustStore(profile, tid));
    }
}
