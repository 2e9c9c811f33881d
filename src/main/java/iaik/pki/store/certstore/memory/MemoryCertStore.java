/*
 * Keeps X509 certificates in an in-memory map keyed by the subject's RFC 2253 name string, where
 * each key holds a set of certificates. storeCertificate adds a certificate to the set for its
 * subject and creates that set on first use. removeCertificate drops one certificate and deletes
 * the key once its set is empty, so no key is left pointing at an empty set. getCertificates asks
 * the selector for a subject Name, looks up that single set and filters it through the selector's
 * matches check. The lookup, store and remove methods share certs_ and are synchronized on the
 * store instance.
 */
package iaik.pki.store.certstore.memory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MemoryCertStore extends AbstractCertStore implements CertStore {

    // maps the RFC 2253 subject DN string to the set of certificates with that subject
    protected Map certs_ = new Hashtable();
    /**
     * Set once by the constructor and read by getParameters, isReadOnly and getUniqueID.
     */
    protected CertStoreParameters params_;
    
    /**
     * Rejects null parameters, read-only parameters and any type other than "memory"; the store
     * starts empty and tId is not used here.
     */
    public MemoryCertStore(CertStoreParameters params, TransactionId tId) throws MemoryCertStoreException {
        if (params == null) {
            throw new NullPointerException("Parameter mustn't be null");
        }
        
        params_ = params;

        // A read-only memory store could never hold a certificate, since certificates enter only
        // through storeCertificate.
        if(params_.isReadOnly()) {
            throw new MemoryCertStoreException("ReadOnly Memory store doesn't make sense", null,
                    getClass().getName() + ":1");
        }
        
        if (!params_.getType().equals("memory")) {
            throw new MemoryCertStoreException("Parameters not suitable for this type of certstore", null,
                    getClass().getName() + ":2");
        }
    }
    
    /**
     * Only the set stored under the selector's subject DN is scanned. A selector whose getSelector
     * result is not a Name fails with a MemoryCertStoreException, and a subject with no stored set
     * yields an empty array rather than null.
     */
    public synchronized X509Certificate[] getCertificates(CertSelector certSelector, TransactionId transactionId) throws CertStoreException {
        if (certSelector == null) {
            log_.error(transactionId, "Certselector mustn't be null", null);
            throw new NullPointerException("Certificate mustn't be null");
        }
        
        try {
            Name subjectDN = null;
            try {
                subjectDN = (Name) certSelector.getSelector(transactionId);                
            } catch (ClassCastException cce) {
                throw new MemoryCertStoreException("Cert selector does not return a Name object.", cce, 
                        getClass().getName() + ":3");
            }
            
            // The key must be built the same way as in storeCertificate, or certificates stored
            // for this subject would not be found.
            Set s = (Set) certs_.get(subjectDN.getRFC2253String());
            if(s == null) {
                return new X509Certificate[0];
            }
            
            Vector v = new Vector();
            for(Iterator i = s.iterator(); i.hasNext(); ) {
                X509Certificate c =(X509Certificate) i.next();
                // The DN lookup only narrows the candidates, and matches applies the selector's
                // full criteria, so a set of three certificates may yield only one.
                if(certSelector.matches(c, transactionId)) {
                    v.add(c);
                }
            }
            
            X509Certificate[] result = new X509Certificate[v.size()];
            result = (X509Certificate[]) v.toArray(result);
            return result;
        } catch (RFC2253NameParserException e) {
            log_.error(transactionId, "Can't convert subject dn to rfc2253 string..", e);
            throw new MemoryCertStoreException("Can't convert subject dn to rfc2253 string.", e,
                    getClass().getName() + ":4");
        }
     }

    public CertStoreParameters getParameters() {
        return params_;
    }

    public boolean isReadOnly() {
        return params_.isReadOnly();
    }

    public String getUniqueID() {
        return params_.getId();
    }

    /**
     * Duplicates are decided by the certificate's equals and hashCode, because each subject's
     * certificates live in a HashSet.
     */
    public synchronized void storeCertificate(X509Certificate cert, TransactionId transactionId) throws CertStoreException {
        if (cert == null) {
            log_.warn(transactionId, "Can't add certificate to memory cert store because it is null", null);
            throw new NullPointerException("Certificate mustn't be null");
        }
        
        // The cast requires the certificate's subject DN to be a Name, whose RFC 2253 string
        // becomes the map key.
        Name dn = (Name) cert.getSubjectDN();
        
        log_.debug(transactionId, "Adding certificate \"" + dn.getName() + "\" to memory cert store", null);

        try {
            String rfcName = dn.getRFC2253String();

            Set s = null;
            // Registers a new set the first time a subject is seen, so later certificates for that
            // subject are added to the same set.
            if (certs_.containsKey(rfcName)) {
                s = (Set) certs_.get(rfcName);
            } else {
                s = new HashSet();
                certs_.put(rfcName, s);
            }
            s.add(cert);
        } catch (RFC2253NameParserException e) {
            log_.error(transactionId, "Can't convert subject dn to rfc2253 string.", e);
            throw new MemoryCertStoreException("Can't convert subject dn to rfc2253 string.", e,
                    getClass().getName() + ":5");
        }
    }

    /**
     * Returns true only if the certificate was in the set for its subject. Dropping an emptied set
     * makes later lookups for that subject return an empty array again.
     */
    public synchronized boolean removeCertificate(X509Certificate cert, TransactionId transactionId) throws CertStoreException {
        if (cert == null) {
            throw new NullPointerException("Can't remove null from certstore");
        }
        
        String rfcName = null;
        try {
            rfcName = ((Name)cert.getSubjectDN()).getRFC2253String();
        } catch (RFC2253NameParserException e) {
            throw new MemoryCertStoreException("Unexpected subject dn name.", e,
                    getClass().getName() + ":6");
        }

        // remove only the given certificate, keep others with the same subject
        Set s = (Set) certs_.get(rfcName);
        if (s != null && s.remove(cert)) {
            if (s.isEmpty()) {
                certs_.remove(rfcName);
            }
            return true;
        } else {
            return false;
        }
    }

}
