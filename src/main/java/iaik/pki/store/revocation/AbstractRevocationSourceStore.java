/*
 * Base for revocation source stores that provides a tolerant date comparison and the check whether
 * a fetched CRL or OCSP response may be used for a certificate at a given time. The tolerance is
 * read once when the class loads, from the PKI property named by TIME_TOLERANCE_KEY, defaulting to
 * 10000 milliseconds, and applies to every comparison made through compareDates.
 * acceptRevocationSource derives the earliest date a source covers, tests the certificate's
 * notAfter against it, then tests the verification date against the source's next update.
 * Retriever, archive, lookup and configuration are left to subclasses.
 */
package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;

/**
 * The abstractStore to be inherited by various implementations of the RevocationSourceStore interface.
 */
public abstract class AbstractRevocationSourceStore implements RevocationSourceStore
{
	public static final String TIME_TOLERANCE_KEY =
		"AbstractRevocationSourceStore.TimeTolerance";

	/**
	 * With this default, two dates up to ten seconds apart compare as equal.
	 */
	protected final static long DEFAULT_TOLERANCE = 10000;

	/** The logger instance. */
	protected static Log log_ = LogFactory.getLog("pki");
  
	/**
	 * Pseudo constant that is used to indicate to recognize date
	 * differences as expected.
	 */  
	protected static long TOLERANCE = DEFAULT_TOLERANCE;	  

	/** The current date shared for short term evaluations. */
	protected static Date currentDate_ = new Date( );

	// Initialization.
	static
	{
		/* 
		 * Set the number of milliseconds, which must pass between the two 
		 * dates, in order to treat these dates as different.
		 */
		TOLERANCE = Configurator.getPKIPropertyAsLong( TIME_TOLERANCE_KEY,
			DEFAULT_TOLERANCE );
	} // Initialization
	
	
	/**
	 * Get the actual date.
	 */
	protected static synchronized Date getCurrentDate() {
		// The same Date instance is updated and returned on every call, so a caller that keeps the
		// result sees its value change at the next call from any thread.
		currentDate_.setTime( System.currentTimeMillis() );
		return currentDate_;
	} // getCurrentDate()

	/**
	 * The class specific comparison method of the {@link Date} objects
	 * using the defined time difference tolerance.
	 * 
	 * <b> Notice! </b> this method throws a NullPointerException if one
	 *               of the specified dates is null type.
	 * 
	 * @param d1 The first date for comparison
	 * @param d2 The second date for comparison
	 * 
	 * @return <li> a value below 0 if d1 is smaller than d2; </li>
	 *         <li> 0 if both {@link Date} objects are treated as equal; </li>
	 *         <li> a value above 0 if d1 is greater than d2; </li>
	 */
	protected static int compareDates( Date d1, Date d2 ) { 
		if ( d1 == null ) {
			throw new NullPointerException( "Argument \"d1\" must not be null." );
		}

		if ( d2 == null ) {
			throw new NullPointerException( "Argument \"d2\" must not be null." );
		}

		// Difference in milliseconds; with the default tolerance, d1 = 5000 and d2 = 12000 give
		// -7000, within 10000, so 0, while d1 = 30000 and d2 = 5000 give 25000, so 1.
		long diff = d1.getTime() - d2.getTime();
		
		if ( Math.abs(diff) <= TOLERANCE ) {
			return 0;
		}

		// Beyond the tolerance only the sign of the difference matters, so the result is always
		// -1, 0 or 1.
		if ( diff > 0 ) {
			return 1;
		}
		return -1;
	} // compareDates( Date, Date )

	
	/**
	 * Checks whether a revocation source is applicable to check the
	 * "revocation status" of a particular X.509 Certificate at the given date.
	 * 
	 * @param rvSrc	the revocation source pdu document.
	 * 
	 * @param verifyDate 	a Date indicating the time at which an X.509 certificate
	 *        			    has to be verified.
	 *        
	 * @param certNotAfter 	a Date indicating the date after which a certificate is TOO
	 *        			    OLD to be verified. This Date specifies the point of time after
	 *        			    which revocation information that was generated has expired.
	 *        			    <b>Note:</b> Usually this Date is identical with the "notAfter"
	 *        			                 of the concerning X.509 Certificate.
	 * 
	 * @return Boolean 		command whether this revocation source pdu document is 
	 * 						applicable to check the revocation status of a certificate at the given
	 *        				date or not.   
	 */
	protected boolean acceptRevocationSource( 
		RevocationSource rvSrc, Date verifyDate, Date certNotAfter, TransactionId tid )
	{
		// lastUpdate is the source's issue time; compareDates throws NullPointerException if it is
		// null, so the source must already hold its document.
		Date lastUpdate = rvSrc.getTime();
		// uncertainDate is the earliest date the source still speaks for; it starts at the issue
		// time and is moved back for CRLs or replaced for OCSP below.
		Date uncertainDate = lastUpdate;
		
		if ( rvSrc.getType().equals("crl") )
		{
			long lifeTime = rvSrc.getLifeCycleTime();

			// A CRL without next update has life-cycle time -1 and keeps its issue time here.
			// Example: thisUpdate T and next update T plus 7 days give a lifetime of 7 days, so
			// uncertainDate becomes T minus 7 days.
			if ( lifeTime > 0 )
				uncertainDate = new Date( lastUpdate.getTime() - lifeTime );
		}
		else if ( rvSrc.getType().equals("ocsp"))
		{
		
			// Sources of type "ocsp" must be OCSPRevocationSource instances, or this cast throws
			// ClassCastException; a non-null archive cutoff replaces the issue time as the
			// earliest covered date.
			Date cutOff =((OCSPRevocationSource)rvSrc).getArchiveCutoff();
			if ( cutOff != null )
			{
				uncertainDate = cutOff;
			}
		}
		
		// rvSrc generated too long after certNotAfter
		// too old to check if cert is OK or revoked for certNotAfter
		if ( compareDates(certNotAfter, uncertainDate) < 0 ) 
		{
			// Reached when certNotAfter lies more than TOLERANCE before uncertainDate; continuing
			// the example, a notAfter of T minus 10 days is rejected here and T minus 5 days
			// passes.
			log_.info( tid, "Revocation info out of age (issued too long after certificate's validity period).", null );
			return false;
		}

		// Take a look, if the concerning crl is "too old" fore the given verificationDate
		// or generated before the verification date.
		if ( compareDates (verifyDate, lastUpdate) > 0 ) 
		{
			// Retrieve the nextUpdate entry out of the crl.
			// This entry indicates wether a crl is valid or not.
			Date nextUpdate = rvSrc.getNextUpdate();

			// If there is no "nextUpdate" entry, the revocation info
			// is accepted with a warning.
			if ( nextUpdate == null ) 
			{
				// Reached only when verifyDate is more than TOLERANCE after the issue time; with
				// no next update to bound validity, the source is accepted and a warning is
				// logged.
				log_.warn( tid, 
					"Revocation info maybe out of date, because it does not contain a next update field.", null );
				return true;
			} // crl has no "nextUpdate" date!

			// CRL expired before the given Date is reached!
			if ( compareDates(nextUpdate, verifyDate) < 0 ) 
			{
				// In the example, a verifyDate of T plus 3 days passes because the next update at
				// T plus 7 days is not earlier, while T plus 8 days is rejected here. A verifyDate
				// at or before the issue time, within tolerance, skips these checks and is
				// accepted.
				log_.info( tid, "Revocation info is out of age (next update before verification date).", null );
				return false;
			} // CRL is out of date!
		} // crl is generated before or until the verification date !

		// If the flow has reached this point, the concerning crl
		// can be treated as "applicable" for the verification date.
		return true;
	} // acceptRevocationSource( RevocationSource, Date, Date, TransactionId)
	
	
	/**
	 * Sets the revocation information retriever for a certain RevocationSource type_ to this
	 * RevocationInfoStore.
	 * @param retriever the retriever to set for type_.
	 * @param type the type the retriever is meant for.
	 * @throws RevocationStoreException
	 */
	public abstract void setRetriever( RevocationInfoRetriever retriever, String type ) 
	throws RevocationStoreException;
		
	
	/**
	 * Sets a certificate and revocation info archive.
	 * @param archive the Archive.
	 */
	public abstract void setArchive(Archive archive);	
	
	
	/**
	 * This is the method to get RevocationSource objects from the store.
	 * The returned RevocationSource objecty depends on the configuration settings
	 * and the contents of the store.
	 * @param uri the uri of the requested RevocationSource.
	 * @param type the type of the RevocationSource to be retrieved.
	 * @param thisUpdate the date which will be contained in the requested
	 * revocation source.
	 * @param lifeCycle the lifeCycle time of the requested RevocationSource.
	 * @param issuer the issuer of the underlying objects of the RevocationSource to be retrieved.
	 * @param cRLRevocationSource a revocation source related to the requested one.
	 * @param supplemental flag  indicating whether to get a supplemental revocation source or not. 
	 * @param supplementalRequestData revocation source specific data that might be needed in order
	 * to obtain the requested revocation source, e.g. a nonce as needed by OCSP.
	 * Newly downloaded revocation info's requested with such data will be assumed supplemental.
	 * @param tid the current transaction id.
	 * @return the RevocationSource.
	 */
	public abstract RevocationSource getRevocationSource( String uri, 
		String type, Date thisUpdate, long lifeCycle, X509Certificate issuer, 
		RevocationSource cRLRevocationSource, boolean supplemental, 
		Collection supplementalRequestData, TransactionId tid ) throws RevocationStoreException;

	
	/**
	 * Retrieves the RevocationInfoRetriever for a certain <code>type_</code> of 
	 * RevocationInfo.
	 * @param type the type of RevocationInfo (crl, ocsp) the retriever shall be
	 * responsible for.
	 * @return the RevocationInfoRetriever responsible for the <code>type_</code> parameter.
	 * @throws RevocationStoreException
	 */
	public abstract RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException;
	
	/**
	 * Configuration method that allows to configure this RevocationSourceStore.
	 * @param config the RevocationConfiguration to use.
	 * @throws RevocationStoreException
	 */
	public abstract void configure( RevocationConfiguration config ) throws RevocationStoreException;
		
	

} // class AbstractRevocationSourceStore
