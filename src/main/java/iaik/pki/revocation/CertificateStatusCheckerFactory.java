/*
 * Holds one process-wide factory that remembers a revocation configuration and store and hands out
 * new DefaultCertificateStatusChecker instances built from them. configure must be called before
 * getCertificateStatusChecker. It can be called again, and each call replaces both values for
 * checkers created afterwards. Both methods are synchronized on the singleton, so a checker is
 * never built from a configuration and a store taken from two different configure calls.
 */
package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationSourceStore;

/**
 * A factory for {@link CertificateStatusChecker} instances.
 */
public class CertificateStatusCheckerFactory {

    /**
     * Returns the singleton instance of this factory.
     */
    public static CertificateStatusCheckerFactory getInstance() {
        // Created eagerly when the class is initialised, so every caller shares this one instance.
        return instance_;
    }

    /**
     * Configure the certificate status checker factory.
     */
    synchronized public void configure(
    		RevocationConfiguration config, RevocationSourceStore store)
    throws StatusCheckingException {
        if (config==null) {
            throw new NullPointerException("Can't configure with null");
        }
        if (store == null) {
        	throw new NullPointerException 
        		("RevocationSourceStore must not be null");
        }
        // Both values are checked before either is stored, so a rejected call leaves the previous
        // pair intact.
        store_ = store;
        config_ = config;
    }

    /**
     * Creates a new certificate status checker, configured with the
     * configuration and revocation source store of this factory.
     * @return the new CertificateStatusChecker
     */
    synchronized public CertificateStatusChecker 
    		getCertificateStatusChecker() throws StatusCheckingException {
        // A fresh checker is made on each call. Without a prior configure, config_ is null, and
        // the checker's configure throws NullPointerException.
        CertificateStatusChecker currentChecker =
        		new DefaultCertificateStatusChecker();
        currentChecker.configure(config_);
        // The store is set after configure succeeds, so a configuration failure returns no checker
        // at all.
        currentChecker.setRevocationSourceStore(store_);
        return currentChecker;
    }

    /**
     * Protected constructor. Use {@link #getInstance} instead.
     */
    protected CertificateStatusCheckerFactory() {}

    /**
     * The singleton instance.
     */
    final protected static CertificateStatusCheckerFactory instance_ =
    		new CertificateStatusCheckerFactory();

    /**
     * The RevocationConfiguration to configure the certificate status checkers.
     */
    protected RevocationConfiguration config_;
        
    /**
     * The store holding the revocation info.
     */
    protected RevocationSourceStore store_;
}
