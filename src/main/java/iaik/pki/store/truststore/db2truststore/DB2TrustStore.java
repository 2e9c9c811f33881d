/*
 * Adapts a shared DB2Store to the TrustStore interface, scoping every trust lookup, listing and
 * update to one numeric profile id taken from the TrustStoreProfile. The constructor gets the
 * store from DB2StoreFactory by the profile URI and then parses the profile id, and both must
 * succeed before any method is usable. Each per-certificate operation turns the certificate into
 * its database id with getCertificateId, then reads or changes its trust flag for that profile.
 */
package iaik.pki.store.truststore.db2truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.db2.DB2Store;
import iaik.pki.store.db2.DB2StoreException;
import iaik.pki.store.db2.DB2StoreFactory;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Set;

/**
 * This class implements a TrustStore using a DB2Store.
 * <p>
 * The profile id must be a parsable integer. 
 */
public class DB2TrustStore implements TrustStore {

    protected static Log log_ = LogFactory.getLog("pki");
    protected DB2Store db2Store_;
    /**
     * Parsed from the profile id, so id "7" gives 7, while a non-numeric id such as "main" makes
     * the constructor throw a TrustStoreException.
     */
    protected int profileId_;
    
    public DB2TrustStore(TrustStoreProfile profile, TransactionId tid) 
        throws TrustStoreException { 
        try {
            db2Store_ = DB2StoreFactory.getInstance(
                    profile.getURI(), tid);
        } catch (DB2StoreException e) {
            throw new TrustStoreException("Error getting DB2 store", e, 
                    this.getClass().getName() + ":1");
        }
        
        try {
            profileId_ = Integer.parseInt(profile.getId());
        } catch (NumberFormatException nfe) {
            log_.error(tid, "profile id must be a parsable integer", nfe);
            throw new TrustStoreException(
                    "DB2Truststore expects a parasable integer as id string", nfe, 
                    this.getClass().getName() + ":2");
        }
    }
        
    /**
     * Returns false both when the certificate is untrusted and when the database call fails, so a
     * failure shows only as the fatal log entry.
     */
    public boolean isCertificateTrusted(X509Certificate cert, TransactionId tid) {
        try {
            return db2Store_.isCertificateTrusted(
                    db2Store_.getCertificateId(cert),
                    profileId_, tid);
        } catch (DB2StoreException e) {
            log_.fatal(tid, "Cannot check trust status of certificate", e);
        }
        return false;
    }

    public Set getTrustedCertificates(TransactionId tid) 
        throws TrustStoreException {
        
        Set s = new HashSet();
        
        try {
            // The returned array is copied into a HashSet, so equal certificates appearing twice
            // in the array end up as one entry.
            X509Certificate[] certs = db2Store_.getTrustedCertificates(
                    profileId_, tid);
            for (int i = 0; i < certs.length; i++) {
                s.add(certs[i]);
            }
            return s;
        } catch (DB2StoreException e) {
            log_.error(tid, "Cannot get set of trusted certificates", e);
            throw new TrustStoreException("Cannot get set of trusted certificates", 
                    e, this.getClass().getName() + ":74");
        }
    }

    public boolean addCertificate(X509Certificate cert, TransactionId tid) 
        throws TrustStoreException {
        
        try {
            // Stores the certificate first, then resolves its id and marks it trusted for this
            // profile; a DB2StoreException in any step is logged and becomes a false return, not
            // an exception.
            db2Store_.storeCertificate(cert, tid);
            db2Store_.setTrustedCertificate(
                    db2Store_.getCertificateId(cert),
                    profileId_, 
                    tid);
            return true;
        } catch (DB2StoreException e) {
            log_.error(tid, "Cannot add trusted certificate", e);
        }
        return false;
    }

    public boolean removeCertificate(X509Certificate cert, TransactionId tid) 
        throws TrustStoreException {
        
        try {
            // Clears the trust flag for this profile without calling any delete on the store; a
            // failed lookup or update is logged and returns false.
            db2Store_.setCertificateUntrusted(
                    db2Store_.getCertificateId(cert),
                    profileId_, tid);
            return true;
        } catch (DB2StoreException e) {
            log_.error(tid, "Cannot remove trusted certificate", e);
        }
        return false;
    }
    
    public DB2Store getDB2Store() {
        return db2Store_;
    }

}
