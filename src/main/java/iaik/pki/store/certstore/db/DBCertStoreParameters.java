package iaik.pki.store.certstore.db;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * Parameters required for the certstore
 */
public interface DBCertStoreParameters extends CertStoreParameters {

    /**
       * @return the jdbc url (for connecting to the database)
       */
    public String getJDBCUrl();
}
