/*
 * Registers under the type "directory" and creates an uncached DirectoryTrustStore for each
 * profile.
 */
package iaik.pki.store.truststore.directorytruststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * TrustStoreHandler for directory truststores.
 */
public class DirectoryTrustStoreHandler extends AbstractTrustStoreHandler {

    public String getSupportedType() {
        return "directory";
    }

    protected TrustStore createNewStore(TrustStoreProfile stprofile, TransactionId tid) throws TrustStoreException {
        // The store reads its whole directory while it is being built, so creation fails with a
        // TrustStoreException if the directory does not exist.
        return new DirectoryTrustStore(stprofile, tid);
    }
}
