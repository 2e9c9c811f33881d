/*
 * Downloads a CRL into a CRL revocation source on a worker thread, so the caller can give up after
 * a timeout. update turns the source's URI into a URL, falling back to the LDAP Handler for ldap
 * URIs that the default URL handlers reject. It then starts a RetrieverThread and joins it for at
 * most timeout_ milliseconds. The thread opens the stream, lets the source parse it and stamps the
 * download time. update then reads the success flag and stored error to decide between returning,
 * rethrowing the error, or stopping the thread and reporting a timeout.
 */
package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.pki.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;

/**
 * Implements an trivial HTTP, FTP, LDAP, and file CRL getter. It uses the java
 * build in URLconnections - if a URI is not supported just fail. Provides the
 * capability to convert an URLConnection to a X509Certificate (X509CRL).
 */
public class CRLRetriever implements RevocationInfoRetriever
{

	/** The logger instance. */
	protected static Log log_ = LogFactory.getLog( "pki" );
  
  /** Timeout in milliseconds for downloading a crl. */
  protected int timeout_ = 2*60*1000;
  /**
   * Inner helper class that downloads the crl in a separate thread,
   * so we can wait for a timeout when obtaining the crl.
   */
  private static class RetrieverThread extends Thread {

    CRLRevocationSource source_;
    
    URL crlUrl_;
    
    TransactionId tid_;
    
    Throwable throwable_;
    
    InputStream crlInputStream_;
    
    /**
     * Cleared by update once the wait ends, so a download still running afterwards does not go on
     * to parse into the source.
     */
    boolean download_;
    
    /**
     * Set only after the source has parsed the stream and received its download time.
     */
    boolean success_;
    
    /** Constructor. */
    RetrieverThread( RevocationSource aSource, URL url, TransactionId aTID ) {
      super( "CRLretrieverThread" );
      // The cast requires the source to be a CRLRevocationSource; update checks only the "crl"
      // type before constructing this thread.
      source_ = (CRLRevocationSource)aSource;
      crlUrl_ = url;
      tid_ = aTID;
      download_ = true;
    } // Constructor.
    
    /**
     * Download the crl.
     */
    public void run() {
      crlInputStream_ = null;
      success_ = false;
      try {
        if( download_ ){
          crlInputStream_ = Utils.openURLStream( source_.getUri(), crlUrl_ );
        }
        
        // download_ is checked again after the possibly slow opening of the stream, so a download
        // abandoned in the meantime closes the stream without parsing.
        if( download_ ){
          source_.readFrom( crlInputStream_, tid_ );
          // a copy: getCurrentDate hands out one shared instance that every call moves on
          source_.setDownloadTime( new Date( AbstractRevocationSourceStore.getCurrentDate().getTime() ) );
          success_ = true;
        }else{
          closeStream();
        }
      } catch ( Throwable t ) {
        log_.debug( tid_, "Cannot retrieve crl.", null );
        // Any failure, including errors, is stored rather than thrown, because update reads it
        // after the join and wraps it in its own exception.
        throwable_ = t;
      } finally { 
        // Closing reader.
        closeStream();
      }
    } // run.

    /**
     * Stops downloading the crl.
     */
    void stopDownload(){
      // Besides clearing the flag, the thread is interrupted and its stream closed, so a read
      // blocked on the stream can end instead of running on.
      download_ = false;
      interrupt();
      closeStream();
    }

    /**
     * Close the stream.
     */
    void closeStream(){
      try {
        if( crlInputStream_ != null ){
          crlInputStream_.close();
        }
      } catch( IOException ioe ) {}      
    } // closeStream.
    
    /**
     * Disables the download.
     */
    void disableDownload() {
      download_ = false;
    } // disableDownload.
    
    /**
     * Gets possible errors in download.
     * @return possible download errors
     */
    Throwable getError() {
      return throwable_;
    } // getError.

    /**
     * Tells whether update could be downloaded successfully.
     * @return true if download was sucessful
     */
    boolean updateFinished() {
      return success_;
    } // updateFinished.

  } // class RetrieverThread.
  
	/**
	 * Downloads the crl from the URI of the given revocation source and
	 * fills it into that revocation source.
	 * 
	 * @param result
	 *            The CRLrevocationSource in which the downloaded crl is
	 *            filled into.
	 * @param tid transaction id
	 * @throws RevocationStoreException
	 */
	public synchronized void update( RevocationSource result, Collection supplementalRequestData, TransactionId tid ) throws RevocationStoreException
	{
		if ( result == null )
		{
			throw new NullPointerException( "RevocationSource parameter mustn't be null." );
		}

		// Only sources of type "crl" are accepted; any other type fails with code ":2".
		if ( ! result.getType().equals( "crl" ) ) 
		{
			throw new RevocationStoreException( result.getType() + " not supported.", 
			  null, getClass().getName() + ":2" );
		} 
	
		URL crlUrl = null;

		String uri = result.getUri();
		
		log_.info( tid, "Downloading crl from \"" + uri + "\".", null );
		
		try 
		{
		    // Create a connection to the given URI's.
			crlUrl = new URL( uri );
		} 
		catch ( MalformedURLException mfe )
		{
		  // May occur, if no LDAP URL StreamHandler was registered with URL.setURLStreamHandlerFactory
		  // Else open stream with our handler explicitly.
		  log_.info( tid,
		    "No ldap handler registered, trying IAIK version explicitely.", null );
		  if ( uri.toLowerCase().startsWith( "ldap://" ) ) {
		    try {
		      // The LDAP Handler is passed explicitly because the URL class had no handler for
		      // this ldap URI.
		      crlUrl = new URL( null, uri, new Handler() );
		    } catch ( MalformedURLException e ) {
		      log_.warn( tid,
		        "Cannot retrieve crl from \"" + result.getUri() + "\".", null );
		      throw new RevocationStoreException( "Cannot retrieve crl from \"" + result.getUri() + "\".", 
		    		  e, getClass().getName() + ":3" );
		    }
		  }
		}
    RetrieverThread retriever = new RetrieverThread( result, crlUrl, tid );
    retriever.start();
    try {
      // join returns when the thread ends or the timeout passes, whichever comes first; the
      // default 2*60*1000 is 120000 ms, and a timeout_ of 0 waits until the thread ends.
      retriever.join( timeout_ );
    } catch( InterruptedException ie ) {
      // We will obtain the results anyway, just go on...
    }
    // Cleared before the results are checked, so a thread still between opening and parsing stops
    // there.
    retriever.disableDownload();
    if( !retriever.updateFinished() ) {
      Throwable t = retriever.getError();
      // A stored error means the thread ended with a failure, reported with code ":4" and the
      // cause attached; neither error nor success means the thread is still running, so it is
      // stopped and a timeout is reported with code ":5".
      if( t != null ) {
        retriever = null;
        log_.info( tid, "Error while downloading crl from \""
          + uri + "\".", null );
        throw new RevocationStoreException( "Error while downloading crl from \""
          + uri + "\".", t, getClass().getName() + ":4" );
      } else {
        retriever.stopDownload();
        retriever = null;
        log_.info( tid, "Connection timeout when trying to download crl from \""
          + uri + "\".", null );
        throw new RevocationStoreException( "Connection timeout when trying to download crl from \""
          + uri + "\".", null, getClass().getName() + ":5" );
      }
    }
	}
	
  /**	 
   * Method is used to set timeout.
   * This timeout specifies how long the retriever
   * is trying to reach the download source.
   * A value of 0 means "forever".
   * @param aTimeout the timeout
   */
	public void setTimeout( int aTimeout ) {
		
		// Negative values are rejected here because Thread.join throws IllegalArgumentException
		// for them.
		if( aTimeout < 0 ) {
			throw new IllegalArgumentException( 
					"Timeout for downloading revocation data must not be negative." );
		}
		timeout_ = aTimeout;
	}
	
	
} // class CRLRetriever
