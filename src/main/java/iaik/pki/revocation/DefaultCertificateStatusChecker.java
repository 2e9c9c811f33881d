/*
 * Dispatches a revocation check to per-type checkers, one for CRLs and one for OCSP, in the order
 * the revocation profile prefers for the certificate. The constructor registers both handlers, and
 * configure and setRevocationSourceStore then pass the same configuration and store on to each of
 * them. configure must have run before getCertificateStatus. Each handler is asked in turn until
 * one returns Valid, Invalid, or Unknown because the certificate is on hold. A handler that throws
 * StatusCheckingException is logged and skipped. If no handler returns anything, an Unknown status
 * with reason NoServiceConfigured is returned.
 */
package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The default {@link CertificateStatusChecker}. Will iterate over the
 * revocation service types (i.e. OCSP or CRL) in the order preferred by the
 * revocation profile and return the status of the first one getting a 
 * classifiable status.
 * <p>
 * @see CertificateStatusCheckerFactory
 */
class DefaultCertificateStatusChecker implements CertificateStatusChecker {

    static protected Log log_ = LogFactory.getLog("pki");
    
    /**
     * The configuration of this checker.
     */
    protected RevocationConfiguration config_;
    
    /**
     * Set to configure possible shared RevocationSourceStore.
     */
    protected static RevocationSourceStore revocationSourceStore_;
    
    /**
     * Creates a new {@link DefaultCertificateStatusChecker}, which makes use 
     * of CRL and OCSP status checkers.
     *
     * @exception StatusCheckingException if an error occurs
     */
    public DefaultCertificateStatusChecker() 
    		throws StatusCheckingException {
        // Only type names accepted by addStatusCheckingHandler can be registered. Each handler is
        // a new instance held by this checker alone.
        addStatusCheckingHandler("crl",
                                 new CRLCertificateStatusChecker());
        addStatusCheckingHandler("ocsp",
                                 new OCSPCertificateStatusChecker());
    }

    /**
     * Passes the revocation source store to all registered status checkers.
     */
    public void setRevocationSourceStore(RevocationSourceStore store) {
    	// The store is not kept here, only handed to each handler, so handlers added after this
    	// call do not receive it.
    	for (Iterator i = statusCheckingHandler_.values().iterator();
		 			i.hasNext();) {
    		CertificateStatusChecker csc = 
    			(CertificateStatusChecker) i.next();
    		csc.setRevocationSourceStore(store);
    	}
    }
    
    /**
     * Configures this CertificateStatusChecker. Will simply configure all
     * registered status checkers.
     */
    synchronized public void configure(RevocationConfiguration config) 
    	throws StatusCheckingException {
        if (config==null) {
            throw new NullPointerException("Can't configure with null");
        }
        // The guard makes configuration one-time per instance, and the synchronized method keeps
        // two callers from both passing it.
        if (this.config_==null) {
        	this.config_ = config;
        	// Every registered handler receives the same configuration object.
        	for (Iterator i = statusCheckingHandler_.values().iterator();
     			i.hasNext();) {
        		CertificateStatusChecker csc = 
        			(CertificateStatusChecker) i.next();
        		csc.configure(config);
        	}
        } else {
            throw new StatusCheckingException(
                    "Same object mustn't be configured twice", null,
                    getClass().getName()+":1");
        }
    }
    
    /**
     * Get certificate status for given certificate
     * at a given date. Loop through all available and configured
     * RevocationService types and return the first classifiable
     * status found.
     * @param cert certificate to check status for 
     * @param issuer corresponding issuer certificate
     * @param issuerPublicKey the verified public key of the corresponding issuer
     * @param concernedDate date to verify revocation status at
     * @param chainingMode chaining mode to use during status checking. Use
     *        static members of {@link RevocationProfile}.
     * @param supplementalRevocationInfo supplemental information used for 
     *        PKIX-chained status checks.
     * @param rProfile revocation profile to apply when checking 
     * 						revocation status. Must not be null.
     * @param tProfile trust profile to apply during checking 
     * 						revocation status. May be null. 
     * @return the status
     * @param tid may be null
     * @throws X509ExtensionException 
     * @throws StatusCheckingException 
     */
    public RevocationStatus getCertificateStatus(
    		X509Certificate cert, X509Certificate issuer,
    		PublicKey issuerPublicKey,
            Date concernedDate, String chainingMode,  
            SupplementalRevocationSources supplementalRevocationInfo,
            RevocationTrustProfile tProfile,
            RevocationProfile rProfile,
            TransactionId tid)  
    		throws X509ExtensionException, StatusCheckingException {
    	// Rejects use before configure, so handlers never run without a configuration.
    	if (this.config_==null) {
        	throw new StatusCheckingException(
        		"Status checking not yet configured", null,
                getClass().getName()+":2");
        }
    	if (rProfile == null) {
    		throw new NullPointerException(
    					"profile mustn't be null");
    	}

        ///// set up service order 
    	String[] types = rProfile.getPreferredServiceOrder(cert);
        // Stays null only if no handler returned a status. That happens when the profile names no
        // registered type or when every handler threw.
        RevocationStatus ret = null;
        // Sized for the two built-in handlers.
        ArrayList list = new ArrayList(2);
    	
        
        // Types are resolved to handlers before any check starts, keeping preference order.
        // Unknown names are logged and left out, and a type listed twice has its handler asked
        // twice.
        for (int i=0;i<types.length;i++) {
    		CertificateStatusChecker current=
    			(CertificateStatusChecker)statusCheckingHandler_.get(types[i]);
    		if (current!=null) 
    			list.add(current);
    		else
    			log_.warn(tid, "No serivce configured for "+types[i]+", ... ignored",
    					null);
        }


        // Each later handler's result overwrites ret. When no handler gives a final answer, the
        // status from the last handler that returned one is kept.
        for(Iterator j = list.iterator(); j.hasNext(); ) {
        	CertificateStatusChecker current = 
        		(CertificateStatusChecker)j.next();
        	try {
        		ret = current.getCertificateStatus(
            		cert, issuer, issuerPublicKey, concernedDate, 
					chainingMode,
					supplementalRevocationInfo, tProfile, rProfile,
					tid);
        		// Valid or Invalid ends the search. Any other code lets the next handler try.
        		if(ret.getStatusCode()=="Valid" 
        					|| ret.getStatusCode()=="Invalid") {
        			log_.debug(tid, "Revocation status checked", null);  
        			break;
        		}
        		// An on-hold answer is also final. Other Unknown reasons let the next service try.
        		if (ret.getStatusCode()=="Unknown" && 
        				((RevocationStatusUnknown) ret).getUnknownReason()=="CertificateOnHold"){ 
        			log_.debug(tid, "Revocation status checked", null);
        			break;
        		}
        	} catch(StatusCheckingException e) {
        		// The failure is logged but not rethrown, so one failing service does not stop the
        		// others. If all of them fail, the caller gets the NoServiceConfigured result.
        		log_.error(tid, 
        				"Error getting certificate status ("
        				+e.getMessage()+"). Trying next service.", null);
        	}
        }
        if(ret==null) {
        	// Example: a profile listing only an unregistered type leaves the list empty, so no
        	// handler runs and this result is returned for the given date.
        	ret = new Unknown(concernedDate, "NoServiceConfigured");
        }
        return ret;
    }
    
    /**
     * Adds a status checking handler.
     * @param type the type to handle
     * @param revocationServiceChecker the corresponding status checker
     */
    public void addStatusCheckingHandler(
    		String type, CertificateStatusChecker revocationServiceChecker) {
        // Names outside RevocationSourceTypes.ALL are rejected with an unchecked exception. A name
        // that is already registered has its handler replaced.
        if (!RevocationSourceTypes.ALL.contains(type)) {
        	throw new PKIRuntimeException(
           		"Illegal revocation source type "+type, null, 
           		getClass().getName()+":1");
        }
        statusCheckingHandler_.put(type, revocationServiceChecker);
    }

    /**
     * Returns the collection of revocation sources.
     * @return the revocation sources, may be null
     */
    public Collection getRevocationSources() {
    	return revocationSources_ ;
    }

    /**
     * Returns the collection of certificate chains.
     * 
     * @return a Collection of CertificateChains, may be null
     */
    public Collection getCertificateChains() {
    	return certificateChains_;
    }
    
    /**
     * Map holding handler for different RevocationSourceTypes.
     */
    protected Map statusCheckingHandler_ = new HashMap();

    /**
     * The collection of revocation sources.
     */
    protected Collection revocationSources_;
    
    /**
     * The collection of certificate chains.
     */
    protected Collection certificateChains_;
    
}
