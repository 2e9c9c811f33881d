/*
 * Exception for the memory certificate store that passes the reason, wrapped cause and identifier
 * straight to CertStoreException.
 */
package iaik.pki.store.certstore.memory;

import iaik.pki.store.certstore.CertStoreException;

public class MemoryCertStoreException extends CertStoreException {

    public MemoryCertStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
        super(reason, wrapped, uniqueIdentifier);
    }

}
