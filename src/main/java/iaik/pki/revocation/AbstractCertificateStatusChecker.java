/*
 * Provides the shared base for status checkers: a one-time configuration, a replaceable revocation
 * source store and a helper that tells whether a DSA or ECDSA key carries its domain parameters.
 * configure must be called once before use, and a second call fails with StatusCheckingException.
 * setRevocationSourceStore may be called any number of times, and each call replaces the store.
 * Both setters reject null with NullPointerException.
 */
package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;

import java.security.PublicKey;

abstract class AbstractCertificateStatusChecker{

    /**
     * One logger under the "pki" category, shared by every instance of every subclass.
     */
    static protected Log log_ = LogFactory.getLog("pki");

    /**
     * Revocation configuration
     */
    protected RevocationConfiguration config_;
    
    /**
     * Where to get revocation sources from
     */
    protected RevocationSourceStore revocationSourceStore_;

    /**
     * Configure this revocation subsystem.
     */
    synchronized public void configure(RevocationConfiguration config)
    throws StatusCheckingException {
        if (config==null) {
            throw new NullPointerException("Can't configure with null");
        }
        // The check and the assignment run inside the synchronized method, so two concurrent
        // callers cannot both set the configuration; the second one gets the exception.
        if (config_==null) {
            config_=config;
        } else {
            throw new StatusCheckingException(
                    "CRLCertificateStatusChecker already configured", null,
                    "iaik.pki.revocation.DefaultCertificateStatusChecker:2");
        }
    }

    public void setRevocationSourceStore(RevocationSourceStore store) {
        // There is no one-time guard here: a later call replaces the earlier store without any
        // error.
        if (store==null) {
            throw new NullPointerException
                    ("Revocation source store must not be null");
        }
        revocationSourceStore_=store;
    }
    
    /**
     * Checks whether a DSA or ECDSA public key carries its domain parameters.
     * Keys of other types are always reported as complete.
     */
    protected boolean checkParams(PublicKey publicKey) {
    	// Starts true so that any key that is neither DSA nor ECDSA, including a null key, falls
    	// through both instanceof tests and is reported as complete.
    	boolean paramsIncluded = true;
        
    	if (publicKey instanceof DSAPublicKey) {
            if (((DSAPublicKey)publicKey).getParams() != null) {
                paramsIncluded = true;
            } else {
            	paramsIncluded = false;
            }
        } else if (publicKey instanceof ECDSAPublicKey) {
            if (((ECDSAPublicKey)publicKey).getParameter() != null) {
            	paramsIncluded = true;
            } else {
            	paramsIncluded = false;
            }
        }
    	
    	return paramsIncluded;
    }
}
