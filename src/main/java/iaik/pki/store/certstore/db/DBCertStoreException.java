/*
 * Reports failures of the database certificate stores, and is passed directly to
 * CertStoreException with a reason, a wrapped cause and a unique identifier.
 */
package iaik.pki.store.certstore.db;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Exception thrown in database certstore
 */
public class DBCertStoreException extends CertStoreException {

    /**
       * Creates a new {@link DBCertStoreException}.
       * @param reason the cause.
       * @param wrapped argument or exception token
       * @param uniqueIdentifier
       */
    public DBCertStoreException(String reason, Throwable wrapped,
                                String uniqueIdentifier) {
        super(reason, wrapped, uniqueIdentifier);
    }
}
