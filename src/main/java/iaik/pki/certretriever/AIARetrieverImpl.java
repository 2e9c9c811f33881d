/*
 * Fetches the issuer certificate named by a certificate's authority info access extension, trying
 * each caIssuers URI in order and returning the first certificate that downloads. Each download
 * runs in its own RetrieverThread, which the caller waits for at most timeout_ milliseconds before
 * giving up on that URI. Flags on the thread (download_, success_, throwable_) carry the outcome
 * back once the wait ends. The lookup method is synchronized, so one instance serves one lookup at
 * a time.
 */
package iaik.pki.certretriever;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Retrieves a certificate using the authority info access extension of the certificate that
 * needs to be validated
 *
 */

class AIARetrieverImpl implements CertRetriever {

    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * Milliseconds each download may take; 120000 is two minutes.
     */
    protected int timeout_ = 120000;

    /**
     * Runs one download off the caller's thread so the caller can stop waiting; after join the
     * caller reads success_, certificate_ and throwable_.
     */
    private static class RetrieverThread extends Thread {
	X509Certificate certificate_;
	String urlString_;
	URL certificateUrl_;
	TransactionId tid_;
	Throwable throwable_;
	InputStream certificateInputStream_;
	boolean download_;
	boolean success_;

	RetrieverThread(String urlString, URL certificateUrl, TransactionId transactionId) {
	    super("AIARetrieverThread");
	    urlString_ = urlString;
	    certificateUrl_ = certificateUrl;
	    tid_ = transactionId;
	    download_ = true;
	}

	public void run() {
	    certificateInputStream_ = null;
	    success_ = false;
	    try {
		if (download_) {
		    certificateInputStream_ = Utils.openURLStream(urlString_, certificateUrl_);
		}
		// Checked again after the stream opens, since the caller may have cleared the flag
		// meanwhile; then nothing is parsed.
		if (download_) {
		    certificate_ = new X509Certificate(certificateInputStream_);
		    success_ = true;
		} else {
		    closeStream();
		}
	    } catch (Throwable t) {
		log_.debug(tid_, "Cannot retrieve certificate.", null);
		throwable_ = t;
	    } finally {

		// The stream is closed on every path, including after a successful parse.
		closeStream();
	    }
	}

	/**
	 * Used on timeout or interrupt: clears the flag, interrupts the thread and closes any stream
	 * already opened.
	 */
	void stopDownload() {
	    download_ = false;
	    interrupt();
	    closeStream();
	}

	/**
	 * Only clears the flag, so a thread that has not yet reached the parse step skips it.
	 */
	void disableDownload() {
	    download_ = false;
	}

	void closeStream() {
	    try {
		if (certificateInputStream_ != null) {
		    certificateInputStream_.close();
		}
	    } catch (IOException ignored) {
	    }
	}

	Throwable getError() {
	    return throwable_;
	}

	boolean downloadFinished() {
	    return success_;
	}

	X509Certificate getCertificate() {
	    return certificate_;
	}
    }

    protected AIARetrieverImpl() {
    }


    public synchronized X509Certificate getCertificate(X509Certificate cert, TransactionId transactionId) {

	if (cert == null) {
	    throw new NullPointerException("Certificate must not be null.");
	}

	AuthorityInfoAccess aia = null;
	try {
	    // A broken extension ends the whole lookup with null instead of throwing.
	    aia = (AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);
	} catch (X509ExtensionInitException ex) {
	    log_.error(transactionId, "Error getting AuthorityInfoAccess extension.", ex);
	    return null;
	}
	    
	if (aia == null) {
	    return null;
	}

	Enumeration e = aia.getAccessDescriptions();
	while (e.hasMoreElements()) {
	    AccessDescription ad = (AccessDescription) e.nextElement();
	    // Only caIssuers entries are tried; other access methods are passed over without a log
	    // entry, other name types are logged.
	    if (ad.getAccessMethod().equals(ObjectID.caIssuers)) {

		GeneralName gn = ad.getAccessLocation();
		if (gn.getType() == GeneralName.uniformResourceIdentifier) {
		    String urlString = (String)gn.getName();
		    log_.debug(transactionId, new StringBuffer("Trying to retrieve certificate from: ").append(urlString).append(".").toString(), null);

		    URL url = null;
		    
		    try {
			url = new URL(urlString);
		    } catch (MalformedURLException mue) {
			log_.info(transactionId, "No ldap handler registered, trying IAIK version explicitely.", null);
			
			if (urlString.toLowerCase().startsWith("ldap://")) {
			    try {
				url = new URL(null, urlString, new Handler());
			    } catch (MalformedURLException mue2) {
				log_.warn(transactionId, new StringBuffer("Invalid URL: ").append(urlString).append(".").toString(), mue2);
			    }
			}
		    } 

		    RetrieverThread retriever = new RetrieverThread(urlString, url, transactionId);
		    retriever.start();
		    try {
			// Join returns after at most timeout_ ms even if the thread is still running.
			retriever.join(timeout_);
		    } catch (InterruptedException ie) {
			// keep the interrupt for the caller and start no further download
			Thread.currentThread().interrupt();
			retriever.stopDownload();
			return null;
		    }
		    // Cleared before the result is read so a thread that is still running does not go on
		    // to parse.
		    retriever.disableDownload();
		    // Success returns at once; no recorded error means the thread was still working when
		    // the wait ended, so it is stopped; a recorded error is logged. In both failure cases
		    // the next URI is tried.
		    if (retriever.downloadFinished()) {
			log_.debug(transactionId, "Certificate successfully downloaded.", null);
			return retriever.getCertificate();
		    } else if (retriever.getError() == null) {
			retriever.stopDownload();
			log_.info(transactionId, new StringBuffer("Connection timeout when trying to download certificate from \"").
				  append(urlString).append("\".").toString(), null);
		    } else {
			log_.warn(transactionId, new StringBuffer("An error occured when downloading certificate from \"").
				  append(urlString).append("\": ").append(retriever.getError().getMessage()).toString(), null);
		    }
		    retriever = null;
		} else {
		    log_.info(transactionId, new StringBuffer("Can't handle GeneralName :").append(gn.toString()).toString(), null);
		}
	    }
	}
	return null;
    }


    public void setTimeout(int timeout) {

	// Zero is accepted; Thread.join(0) then waits without a time limit.
	if (timeout < 0) {
	    throw new IllegalArgumentException("Timeout for downloading certificates must not be negative.");
	}
	timeout_ = timeout;
    }
}
