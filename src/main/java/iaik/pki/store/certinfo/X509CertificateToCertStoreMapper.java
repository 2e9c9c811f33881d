/*
 * Pairs a certificate with the CertStore it came from, so code that holds only the pair can go
 * back to that store. The constructor sets both references once and the getters return them
 * unchanged. Neither reference is checked for null, so a null certificate or store is kept as
 * given.
 */
package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

/**
 * enables the cache to determine from which certstore and X509Certificate was added to the cache.
 * 
 */
class X509CertificateToCertStoreMapper {

    protected CertStore    store_;

    protected X509Certificate    cert_;

    /**
     * creates a new instance of this class
     * 
     * @param cert
     *            X509Certificate issued from CertStore
     * @param store
     *            CertStore where Certificate is located
     */
    public X509CertificateToCertStoreMapper(X509Certificate cert, CertStore store) {
        this.cert_ = cert;
        this.store_ = store;
    }

    /**
     * Information where in different CertStores the passed Certificate can be found, if it is not already
     * in the cache
     * 
     * @return Certstore where the Certificate originates
     */
    public CertStore getCertStore() {
        return store_;
    }

    /**
     * a handle to the X509Certificate from the other CertStore
     * 
     * @return Certificate which the request was about
     */
    public X509Certificate getX509Certificate() {
        return cert_;
    }
}
