/*
 * Wraps an X509CRL as a revocation source of type "crl", filled either by parsing a stream in
 * readFrom or from an already parsed CRL in setCRL. Both paths end in init, which copies the CRL's
 * this-update and next-update dates and derives the life-cycle time from them, so those fields
 * always match the current CRL.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.util.Date;

/**
 * Implements a wrapper of a X509CRL. The X509CRL is retrieved AND kept in this
 * object.
 * 
 * @see CRLRevocationSource
 */
class CRLRevocationSourceImpl extends AbstractRevocationSource implements CRLRevocationSource
{

	/** The underlying x509 CRL this revocation source is all about. */
	protected X509CRL crl_;

  /** The date when the next update for this crl can be expected. */
  protected Date nextUpdate_;
    
  public CRLRevocationSourceImpl( String uri )
  {
	super( "crl", uri );
  } // Constructor CRLRevocationSourceImpl( String )
  
  
	public X509CRL getCRL()
	{
		return crl_;
	} // getCRL()
	

	public Date getNextUpdate()
	{
		return nextUpdate_;
	} // getNextUpdate()


	public byte[] toByteArray() throws RevocationStoreException
	{
		// Encoding needs a CRL set first through readFrom or setCRL, else the code ":1" is raised.
		if ( crl_ == null )
		{
			throw new RevocationStoreException( "Crl not yet read", null, getClass().getName() + ":1" );
		}

		try 
		{
			return crl_.getEncoded();
		} 
		catch ( CRLException e )
		{
			throw new RevocationStoreException( "Can't encode crl", e, getClass().getName() + ":2" );
		}
	} // toByteArray()
	
  
	/**
	 * Initalizes this revocation source by finding the nextUpdate_ and
	 * thisUpdate_ date. Additionally calculates the lifecycle time using those
	 * dates.
	 * 
	 * @param tid
	 *            transaction id
	 * @throws RevocationStoreException
	 */
	protected void init( TransactionId tid ) throws RevocationStoreException
  {
    // Example: thisUpdate T and nextUpdate T plus 86400000 ms give lifeCycleTime_ 86400000; a CRL
    // without next update gets -1, which acceptRevocationSource treats as having no lifetime.
    nextUpdate_ = crl_.getNextUpdate();
    thisUpdate_ = crl_.getThisUpdate();

	// Determine the lifeCycle time of the CRL that was read.
	if ( nextUpdate_ == null )
      lifeCycleTime_ = -1;
		else
			lifeCycleTime_ = nextUpdate_.getTime()-thisUpdate_.getTime();
    
    log_.debug( tid, "Read new crl, nextUpdate " + nextUpdate_, null );
  }

  
	public void readFrom( InputStream inputStream, TransactionId tid ) throws RevocationStoreException 
  {
    try{
	  // Any failure, whether in parsing or in init, is wrapped with code ":3".
	  crl_ = new X509CRL( inputStream ); 
		init( tid );
    }catch ( Exception e ) {
      throw new RevocationStoreException( "Can't load crl from stream", e, getClass().getName() + ":3" );
    }
  }
  
  
  public void setCRL( X509CRL aCRL, TransactionId tid ) throws RevocationStoreException {
    if ( aCRL == null ) {
      throw new NullPointerException( "crl must not be null" );
    }
    crl_ = aCRL;
    init( tid );
  }
  
  public boolean equals( Object o ) {
    if ( ! super.equals(o) ) {
      return false;
    }
    // super.equals has already compared the shared fields, so only the concrete type and the CRL
    // itself are compared here; crl_ must be set.
    if ( ! (o instanceof CRLRevocationSourceImpl) ) {
      return false;
    }
    CRLRevocationSourceImpl crlrs = (CRLRevocationSourceImpl)o;
    if ( ! crl_.equals(crlrs.getCRL()) ) {
      return false;
    }
    return true;
  }
  
} // class CRLRevocationSourceImpl
