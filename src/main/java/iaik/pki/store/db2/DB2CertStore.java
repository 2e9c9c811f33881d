/*
 * Adapts a DB2Store backend, obtained from DB2StoreFactory through the parameters' JDBC URL, to
 * the certificate store interface. getCertificates first queries by e-mail address for an
 * EmailSelector with a non-null address. When that yields no array, it falls back to a subject DN
 * query, and it then filters every result through the selector's matches check. Storing is refused
 * for read-only parameters, while storing and removing otherwise delegate to the backend and wrap
 * its failures in CertStoreException.
 */
package iaik.pki.store.db2;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.x509.X509Certificate;

import java.util.ArrayList;

/**
 * A DB2 backed store that contains the certificates only.
 */
public class DB2CertStore extends AbstractCertStore {

    protected DBCertStoreParameters params_;
    /**
     * Captured from the parameters at construction and consulted only by storeCertificate;
     * isReadOnly asks params_ again instead.
     */
    protected boolean isReadOnly_;
	protected DB2Store db2Store_;

	public DB2CertStore(DBCertStoreParameters params, TransactionId tid) throws CertStoreException {
		if (params == null) {
			throw new NullPointerException("Parameters mustn't be null");
		}
		
		params_ = params;
		isReadOnly_ = params.isReadOnly();

		try
		{
			// Setup failures from the backend factory are wrapped, so they surface from the
			// constructor as CertStoreException.
			db2Store_ = DB2StoreFactory.getInstance(params.getJDBCUrl(),tid);
		}
		catch (DB2StoreException e)
		{
			throw new CertStoreException("Failed to set up db2 store",e,this.getClass().getName()+":1");
		} 
			
	}

	/**
	 * @see CertStore#getCertificates(CertSelector, TransactionId)
	 */
	public synchronized X509Certificate[] getCertificates(CertSelector certSelector, TransactionId transactionId) throws CertStoreException {
		ArrayList results = new ArrayList();
		X509Certificate[] certs = null;

		try
		{
			// The e-mail search runs only for EmailSelector instances whose address is non-null.
			if(certSelector instanceof EmailSelector )
			{
				EmailSelector emailSelector = (EmailSelector)certSelector;
				String email = emailSelector.getEmailAdress(transactionId);
					
				if(email != null)
				{
					certs = db2Store_.getCertificatesByEmail(email,transactionId);
				}
			}

			// certs is still null here if the e-mail path was skipped or returned null, so the DN
			// search runs. An empty array from the e-mail search prevents this fallback and leads
			// to an empty result.
			if(certs==null)
			{
				log_.debug(transactionId,"Searching by SubjectDN",null);
				Name subjectDN = null;
				try
				{
					subjectDN = (Name) certSelector.getSelector(transactionId);
					// With a null DN no query runs and certs stays null, so the method returns an
					// empty array.
					if (subjectDN != null)
					{
						log_.debug(transactionId,"SearchDN: " + subjectDN.getRFC2253String(),null);
						certs = db2Store_.getCertificatesByDN(subjectDN.getRFC2253String(),transactionId);
						log_.debug(transactionId,"Number of found certs: " + certs.length,null);
					}
				} 
				catch (ClassCastException e) 
				{
                    throw new CertStoreException("Object returned by cert selector is not a Name.", e,
                            this.getClass().getName() + ":2");
				}
			}
		}
		catch(CertStoreException e)
		{
			// Rethrown unchanged so the wrapper for a non-Name selector result is not wrapped
			// again by the generic handler below.
			throw e;
		}
		catch(Exception e)
		{
		    // Any other failure, including one from the backend queries, is logged and wrapped
		    // with this identifier.
		    log_.error(transactionId, "Error accessing db2 strore", e);
            throw new CertStoreException("Error accessing DB", e, this.getClass().getName() + ":3");
		}
		
		// Now check every certificate with the whole certSelector (in case it has
		// some more criteria than the Name)
		for( int i = 0; certs != null && i<certs.length;i++ )
		{
			if ( certSelector.matches(certs[i], transactionId) ) results.add(certs[i]);
		}

		// The result is an empty array, never null, when nothing matched or no query ran.
		X509Certificate[] ret = new X509Certificate[results.size()];
		return (X509Certificate[]) results.toArray(ret);
	}

	/**
	 * @see CertStore#getParameters()
	 */
	public CertStoreParameters getParameters() {
		return params_;
	}

	/**
	 * @see CertStore#isReadOnly()
	 */
	public boolean isReadOnly() {
		return params_.isReadOnly();
	}

	/**
	 * @see CertStore#getUniqueID()
	 */
	public String getUniqueID() {
		return params_.getId();
	}

	/**
	 * @see CertStore#storeCertificate(X509Certificate, TransactionId)
	 */
	public synchronized void storeCertificate(X509Certificate cert, TransactionId transactionId) throws CertStoreException {
		if (cert == null) {
			throw new NullPointerException("Argument \"cert\" must not be null.");
		}

		// The read-only check comes before any backend call, so a read-only store never reaches
		// the database.
		if (isReadOnly_) {
			throw new CertStoreException("Can't store to read only DB", null, this.getClass().getName() + ":4");
		}

		try
		{
			db2Store_.storeCertificate(cert,transactionId);
		}
		catch(Exception e)
		{
            log_.error(transactionId,"Error storing certificate to db2 strore",e);
            throw new CertStoreException("Error storing certificate to db2 strore", e, this.getClass().getName() + ":5");
		}
	}

	/**
	 * Unlike storeCertificate, this method checks neither null nor read-only. It passes the
	 * backend's boolean result straight through and logs and wraps any exception the backend
	 * throws.
	 */
	protected boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
			throws CertStoreException {
		try
		{
			return db2Store_.removeCertificate(cert,transactionId);
		}
		catch(Exception e)
		{
            log_.error(transactionId,"Error removing certificate from db2 strore",e);
            throw new CertStoreException("Error removing certificate from db2 strore", e, this.getClass().getName() + ":6");
		}
	}

	/**
	 * Returns the backend this store delegates to; calls made on it directly bypass this store's
	 * synchronized methods and its read-only check.
	 */
	public DB2Store getDB2Store()
	{
		return db2Store_;
	}
	


}
