/*
 * Keeps trusted certificates as files in one directory and indexes them in memory by SHA
 * fingerprint. The constructor checks the profile type, resolves the directory from the profile
 * URI and calls init, which parses every file there and maps each fingerprint to its file name.
 * Lookups and removals use only that index, while listing re-reads each indexed file from disk.
 * All public methods and init are synchronized, which also guards the shared scratch key used for
 * lookups.
 */
package iaik.pki.store.truststore.directorytruststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.ByteArrayKey;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * A not very efficient implementation of a TrustStore which keeps trusted certificates 
 * in a filesystem directory.
 */
class DirectoryTrustStore implements TrustStore {

    protected static Log log_ = LogFactory.getLog("pki");

    protected static final String DEFAULT_EXTENSION = ".der";
    
    protected String directory_;
    /**
     * Maps a ByteArrayKey of the SHA fingerprint to the name of the file, relative to directory_,
     * that holds the certificate.
     */
    protected Hashtable trustedCerts_;
    /**
     * Reused through set() for lookups and removals and never put into the table; the synchronized
     * methods stop two threads from overwriting it at once.
     */
    protected ByteArrayKey key_ = new ByteArrayKey(null);  // only used to avoid too many object creations

    public DirectoryTrustStore(TrustStoreProfile stprofile, TransactionId tid) throws TrustStoreException {
        if (stprofile == null) {
            throw new NullPointerException("TrustStoreProfile mustn't be null");
        }

        if (!stprofile.getType().equals("directory")) {
            throw new TrustStoreException("Invalid TrustStoreProfile type", null,
                    this.getClass().getName() + ":3");
        }

        String profileURL = stprofile.getURI();
        if (profileURL == null) {
            throw new NullPointerException("TrustStore Profile URL must not be null");
        } else {
            try {
            	// A URL such as file:/var/trust yields the path /var/trust, while a string with no
            	// scheme, such as trust/certs, fails to parse and is used unchanged as the
            	// directory.
            	URL url = new URL(profileURL);
            	directory_ = url.getPath();
            } catch (MalformedURLException urle) {
            	directory_ = profileURL;
            }
        }
        init(tid);
    }

    protected synchronized void init(TransactionId tid) throws TrustStoreException {
    	File f = new File(directory_);
    	if (!f.exists()) {
    		throw new TrustStoreException("Directory doesn't exist: " + f, null,
                    this.getClass().getName() + ":1");    		
    	}
    	String files[] = f.list();
    	// The table is replaced rather than cleared, so each init call rebuilds the index from
    	// scratch.
    	trustedCerts_ = new Hashtable();
    	for (int i = 0; i < files.length; i++) {
        	File cf = new File(f, files[i]);
        	FileInputStream fis = null;
        	try {
            	fis = new FileInputStream(cf);
            	X509Certificate cert = new X509Certificate(fis);
            	// If two files hold the same certificate, the one listed later replaces the
            	// earlier file name, so only that file is used for listing and removal.
            	trustedCerts_.put(new ByteArrayKey(cert.getFingerprintSHA()), files[i]);
        	} catch (Exception e) {
        		// Any file that cannot be opened or parsed is logged and skipped, so one bad file
        		// does not stop the load.
        		log_.error(tid, "Can't load certificate from truststore, ignoring the file: " + cf, e); 
        	} finally {
        		if (fis != null) {
        			try {
        				fis.close();
        			} catch (IOException ioe) {
        				ioe.printStackTrace();
        			}
        		}
        	}
    	}
    }
    
    /**
     * Checks whether the given certificate is trusted.
     */
    public synchronized boolean isCertificateTrusted(X509Certificate cert, TransactionId tid) {
        // Trust depends only on the in-memory index, so certificate files placed in the directory
        // after init are not seen.
        key_.set(cert.getFingerprintSHA());
        return trustedCerts_.containsKey(key_);
    }

    /**
     * Loads all certificates from the directory.
     */
    public synchronized Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
        Set s = new HashSet();
        // Re-reads and re-parses every indexed file on each call; files that were deleted or
        // became unreadable are silently left out of the result.
        Collection files = trustedCerts_.values();
        Iterator iter = files.iterator(); 
        while (iter.hasNext()) {
        	String file = (String)iter.next();
        	FileInputStream fis = null;
        	try {
        		fis = new FileInputStream(new File(directory_, file));
        		X509Certificate cert = new X509Certificate(fis);
        		s.add(cert);
        	} catch (Exception e) {}
        	finally {
        		if (fis != null) {
        			try {
        	        	fis.close();
        			} catch (IOException ioe) {}
        		}
        	}        	
        }        
        return s;
    }

    /**
     * Stores the certificate in the directory.
     */
    public synchronized boolean addCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException {
        // A fresh key is needed because it becomes a table entry; storing key_ would let later
        // lookups change the stored key.
        ByteArrayKey key = new ByteArrayKey(cert.getFingerprintSHA());
        if (trustedCerts_.containsKey(key)) {
        	// already exists
            return true;
        }
        // The file name is the fingerprint rendered by Util.toString with an empty separator,
        // followed by .der.
        String certName = Util.toString(key.get(), "") + DEFAULT_EXTENSION;
        File file = new File(directory_, certName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                cert.writeTo(fos);
            } finally {
                fos.close();
            }
            // The index is updated only after the file is written and closed, so a failed write
            // leaves the table unchanged.
            trustedCerts_.put(key, certName);
            return true;
        } catch (IOException e) {
            throw new TrustStoreException("Can't store certificate to directory", e,
                    this.getClass().getName() + ":4");
        }
    }

    /**
     * Deletes the certificate from the directory and removes it from the memory.
     */
    public synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException {
        key_.set(cert.getFingerprintSHA());
        if (!trustedCerts_.containsKey(key_)) {
        	// doesn't exist, so can't delete it
            return false;
        }
        String fileName = (String)trustedCerts_.get(key_);
        File file = new File(directory_, fileName);
        // If deletion fails, the entry stays indexed and false is returned, which keeps the table
        // in line with the files on disk.
        if (file.delete()) {
            trustedCerts_.remove(key_);
            return true;
        }        
        return false;
    }
}
