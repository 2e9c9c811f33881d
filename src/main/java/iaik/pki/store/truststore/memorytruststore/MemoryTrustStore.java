/*
 * Holds trusted certificates only in a map keyed by the string form of their SHA fingerprint, so
 * they last only as long as this object. Adding, checking and removing all derive that key from
 * the certificate itself. dumpMemoryTrustStore writes every held certificate, in its encoded form,
 * as a .der file into a given directory.
 */
package iaik.pki.store.truststore.memorytruststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;

public class MemoryTrustStore implements TrustStore {
	
	/**
	 * Keys are fingerprint strings; a Hashtable rejects null keys and values, and addCertificate
	 * refuses a null certificate before it reaches put.
	 */
	private Map certTable_ = new Hashtable();
	private TrustStoreProfile profile_; 
	private static Log log_ = LogFactory.getLog("pki");
	private String macAlgorithm_ = null;
	private Mac mac_ = null;

	public MemoryTrustStore(TrustStoreProfile profile,
			TransactionId tid) {
		super();
		profile_ = profile;
	}
	
	public boolean addCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException {
		if (cert == null) {
			log_.error(tid, "Certificate must not be null", null);
			throw new TrustStoreException("Certificate must not be null", null, ":1");
		}
		
		// put returns the previous value, so true means newly added, while adding the same
		// certificate again replaces it and returns false.
		if (certTable_.put(Util.toString(cert.getFingerprintSHA()), cert) == null) {
			return true;
		} else {
			return false;
		}
	}

    public boolean isCertificateTrusted(X509Certificate cert, TransactionId tid) {
        return certTable_.containsKey(Util.toString(cert.getFingerprintSHA()));
    }
    
    public Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
        // Returns a copy, so changes to the result do not affect the store.
        return new HashSet(certTable_.values());
    }
    
    public boolean removeCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException {
        return certTable_.remove(Util.toString(cert.getFingerprintSHA())) != null;
    }   
    
    public void dumpMemoryTrustStore(String baseDirectory, TransactionId tid) throws TrustStoreException {
    	FileOutputStream fout;
    	
    	// Appends a separator unless the path already ends in / or \, so "out" becomes "out"
    	// followed by File.separator.
    	if (!baseDirectory.endsWith("/") && !baseDirectory.endsWith("\\")) {
    		baseDirectory += File.separator;
    	}
    	// Creates any missing parent directories; if that fails, opening the first file raises an
    	// IOException that ends in a TrustStoreException.
    	new File(baseDirectory).mkdirs();
 
    	
    	for (Iterator it = certTable_.keySet().iterator();it.hasNext(); ) {
    		Object key = it.next();
    		X509Certificate cert = (X509Certificate)certTable_.get(key);
    		
    		try {
    			// keys are fingerprint strings, so the file name is built from the certificate itself
    			fout = new FileOutputStream(baseDirectory + Util.toString(cert.getFingerprintSHA(), "") + ".der");
    			try {
    				fout.write(cert.getEncoded());
    			} catch (CertificateEncodingException cee) {
    				log_.error(tid, "Certificate must not be null", null);
    				throw new TrustStoreException("Error writing certificate from memorytruststore to file. the certificate is wrong encoded", cee, ":2");
    			} finally {
    				// Closes the stream whether or not the write succeeds; any IOException stops
    				// the loop, so later certificates are not written.
    				fout.close();
    			}
    		} catch (IOException ioe) {
    			throw new TrustStoreException("Error writing certificate from memorytruststore to file", ioe, ":3");				
    		}    				
    	}
    }

}
