/*
 * Registers under the type "memory" and gives each profile a new, empty MemoryTrustStore.
 */
package iaik.pki.store.truststore.memorytruststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

public class MemoryTrustStoreHandler extends AbstractTrustStoreHandler {
    
    protected TrustStore createNewStore(TrustStoreProfile stprofile, TransactionId tid) throws TrustStoreException {
        // Creation cannot fail here, because the store's constructor only keeps the profile.
        return new MemoryTrustStore(stprofile, tid);
    }
    
    public String getSupportedType() {
        return "memory";
    }
}
