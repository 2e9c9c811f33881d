/*
 * Holds the state shared by revocation sources: type, URI, issuer, issue time, download time,
 * life-cycle time and a supplemental flag. Subclasses fill thisUpdate_ and lifeCycleTime_ when
 * they read their document through readFrom, and they supply the encoding and the next-update
 * date. The constructor fixes the type against RevocationSourceTypes.ALL and requires a URI.
 * Issuer, download time and supplemental state are set afterwards through setters. equals compares
 * against any RevocationSource through its accessors, so it also works across different
 * implementations.
 */
package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Date;

abstract class AbstractRevocationSource implements RevocationSource
{
	/**
	 * One static logger shared by this class and all its subclasses.
	 */
	static protected Log log_ = LogFactory.getLog( "pki" );
	
	/** A string representation of the type of the revocation source. */
	protected String type_;
	
	/** The issuer of the documents referenced by this revocation source. */
	protected X509Certificate issuer_;
	
	/** The unique resource identifier uniquely identifying this revocation source. */
	protected String uri_;
	
	/** The date this document was issued. */
	protected Date thisUpdate_;
	
	/** The date this document was downloaded. */
	protected Date downloadTime_ = null;
	
	/** The valid time of a CRL. */
	protected long lifeCycleTime_;
	
	/** 
	 * Flag, indicating, if this revocation source was used to verify
	 * the certificate, or if it was just downloaded for cache store.
	 */
	protected boolean isSupplemental_ = false;
	
	public AbstractRevocationSource( String type, String uri )
	{
		// The type is checked before the URI, so an unknown type gives IllegalArgumentException
		// even when the URI is also null.
		if ( RevocationSourceTypes.ALL.contains(type) ) {
			type_ = type;
			if ( uri == null ) {
				throw new NullPointerException( "URI mustn't be null" );
			}
			uri_ = uri;
		} else {
			throw new IllegalArgumentException( "Wrong \"type\" parameter. Must be one of \"crl\" or \"ocsp\"." );
		}
	} // Constructor AbstractRevocationSource( String, String );

	
	public String getType()
	{
		return type_;
	} // getType()
	

	public String getUri()
	{
		return uri_;
	} // getUri()
	
	
	/**
	 * Assigns the same field as setURI, without the null check the constructor performs.
	 */
	public void setUri( String uri )
	{
		this.uri_ = uri;
	} // setUri()


	/**
	 * Returns thisUpdate_, which stays null until a subclass has read or been given its document.
	 */
	public Date getTime()
	{
		return thisUpdate_;
	} // getTime()


	/**
	 * Gets the binary representation of this revocation source, e.g. it returns
	 * the CRL that is wrapped be this CRLverificationSource.
	 * @return the underlying CRL wrapped by this CRLverificationSource.
	 * @exception RevocationStoreException
	 */
	abstract public byte[] toByteArray() throws RevocationStoreException;


	/**
	 * Reads the document from the given input stream.
	 * @param in the stream to read the document from.
	 * @exception RevocationStoreException
	 */
	abstract public void readFrom( InputStream in, TransactionId tid ) throws RevocationStoreException;
	
	
	/**
	 * {@inheritDoc}
	 */
	public X509Certificate getIssuer()
	{
	  return issuer_;
	} // getIssuer()
	
	
	/**
	 * {@inheritDoc}
	 */
	public void setIssuer( X509Certificate aIssuer )
	{
	  // A null issuer is rejected here because equals dereferences issuer_.
	  if ( aIssuer == null ) {
	    throw new NullPointerException( "Issuer certificate must not be null" );
	  }
	  issuer_ = aIssuer;
	} // setIssuer( X509Certificate )


	/**
	 * {@inheritDoc}
	 */
	public Date getDownloadTime()
	{
	  // Null until setDownloadTime is called, which the CRL retriever does only after a successful
	  // read.
	  return downloadTime_;
	} // getDownloadTime()
	
	/**
	 * Returns the lifecycle time of the underlying object.
	 * This may either be the crl's lifecycle time or the number
	 * of ocsp's kept in cache.
	 */
	public long getLifeCycleTime()
	{
		// For CRLRevocationSourceImpl this is next update minus this update in milliseconds, or -1
		// when the CRL has no next update.
		return lifeCycleTime_;
	} // getLifeCycleTime()
	

	/**
	 * Sets the download Time for this revocation source.
	 */
	public void setDownloadTime( Date aDownloadTime )
	{
		downloadTime_ = aDownloadTime;
	} // setDownloadTime( Date )
    
    
	/**
	 * Sets the URI of this revocation source, e.g. if the
	 * download URI has changed.
	 */
	public void setURI( String anURI )
	{
		uri_ = anURI;
	} // setURI( String )

    
	 /**
	  * Indicates that this revocation source was used for verifying 
	  * the certificate in question. If this is set to false, this
	  * means only, that it is stored in the cache store, not being
	  * used.
	  */
	public boolean isSupplemental()
	{
		return isSupplemental_;
	} // isSupplemental()
    
    
	/**
	 * The flag can only be switched on; no method here clears it again.
	 */
	public void setIsSupplemental()
	{
		isSupplemental_ = true;
	} // setIsSupplemental()


	/**
	 * issuer_ and thisUpdate_ must be set before this is called, since both are dereferenced.
	 * Fields are compared in order and the first mismatch returns false; null or a
	 * non-RevocationSource also gives false.
	 */
	public boolean equals( Object other )
	{
		if ( ! (other instanceof RevocationSource) ) {
			return false;
		}
		RevocationSource rvSource = (RevocationSource) other;

		if ( ! type_.equals(rvSource.getType()) ) {
			return false;
		}
		if ( ! issuer_.equals(rvSource.getIssuer()) ) {
			return false;
		}
		if ( ! thisUpdate_.equals(rvSource.getTime()) ) {
			return false;
		}
		if ( ! uri_.equals(rvSource.getUri()) ) {
			return false;
		}
		if ( lifeCycleTime_ != rvSource.getLifeCycleTime() ) {
			return false;
		}
		return true;
	} // Equals( Object )
	
	
	/**
	 * Consistent with equals: built from the type and the URI, which are never null.
	 */
	public int hashCode()
	{
		return 31 * type_.hashCode() + uri_.hashCode();
	} // hashCode()
	
	
	/**
	 * Get the date when the spdu is set to expire.
	 * 
	 * @return The {@link Date} on which the spdu expires
	 */
	abstract public Date getNextUpdate();
    
} // class AbstractRevocationSource
