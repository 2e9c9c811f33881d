package iaik.pki.certretriever.j15;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.certretriever.CertRetriever;
import iaik.pki.ldap.Handler;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * CertRetriever to retrieve certificates from URLs found in AuthorityInfoAccess
 * certificate extensions.
 */
public class AIARetriever implements CertRetriever {


  /**
   * The Log instance for this class
   */
  protected static Log log_ = LogFactory.getLog("pki");


  /**
   * The interval for which connections to URLs must be opened (in milliseconds).
   */
  protected int timeout_ = 120000;


  /**
   * Get the certificate of this certificates issuer.
   * This method uses the CA issuer URL found in the certificates Authority
   * Information Access extension.
   *
   * @param cert the certificate whose issuer certificate must be retrieved
   * @param tid the TransactionID to associate with log entries
   */
  public synchronized X509Certificate getCertificate(X509Certificate cert, TransactionId tid) {
    
    // Rejecting null up front means a null return always means no issuer certificate could be
    // obtained, never bad input.
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null.");
    }
    AuthorityInfoAccess aia = null;
    try {
      // A malformed extension is logged and treated like a missing one, so the caller just gets
      // null.
      aia = (AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);
    }
    catch (X509ExtensionInitException ex) {
      log_.error(tid, "Error getting AuthorityInfoAccess extension.", ex);
      return null;
    }
    if (aia == null) {
      return null;
    }
    //check all AccessDescriptions.
    Enumeration e = aia.getAccessDescriptions();
    while (e.hasMoreElements()) {
      AccessDescription ad = (AccessDescription)e.nextElement();
      // Only caIssuers entries point at issuer certificates; every other access method is skipped.
      if (ad.getAccessMethod().equals(ObjectID.caIssuers)) {
        //check all access locations.
        GeneralName gn = ad.getAccessLocation();
        // Only URI names can be opened as a connection; any other name type is logged and skipped.
        if (gn.getType() == GeneralName.uniformResourceIdentifier) {
          String urlString = (String)gn.getName();
          log_.debug(tid, new StringBuffer("Trying to retrieve certificate from: ").append(urlString).append(".").toString(), null);
          URL url = null;
          try {
            url = new URL(urlString);
          }
          catch (MalformedURLException mue) {
            log_.info(tid, "No ldap handler registered, trying IAIK version explicitely.", null);
            //since Java does not handle ldap urls, lets check it once more ...
            if (urlString.toLowerCase().startsWith("ldap://")) {
              try {
                url = new URL(null, urlString, new Handler());
              }
              catch (MalformedURLException mue1) {
                log_.warn(tid, new StringBuffer("Invalid URL: ").append(urlString).append(".").toString(), mue1); 
              }
            }
          } 
          // An unusable location moves on to the next access description rather than failing the
          // whole lookup.
          if (url == null) {
            continue;
          }
          InputStream certificateInputStream = null;
          try {
            URLConnection con = url.openConnection();
            // Connect and read each get the full timeout_, so one location can take up to twice
            // timeout_.
            con.setConnectTimeout(timeout_);
            con.setReadTimeout(timeout_);
            certificateInputStream = con.getInputStream();
            X509Certificate certificate = new X509Certificate(certificateInputStream);
            //since one certificate has been retrieved successfully we finish here.  
            return certificate;
          }  
          catch (SocketTimeoutException stex) {
            log_.info(tid, new StringBuffer("Connection timeout when trying to download certificate from \"").append(urlString).append("\": ").append(stex.getMessage()).toString(), null);
            continue;
          }
          catch (IOException iox) {
            log_.warn(tid, new StringBuffer("Can't open connection to \"").append(urlString).append("\": ").append(iox.getMessage()).toString(), null);
            continue;
          }
          catch (CertificateException ex) {
            log_.warn(tid, new StringBuffer("Error reading certificate from \"").append(urlString).append("\": ").append(ex.getMessage()).toString(), null);
            continue;
          }
          finally {
            if (certificateInputStream != null) {
              try {
                certificateInputStream.close();
              }
              catch (IOException ignored) {
              }
            }
          }
        }
        else {
          log_.info(tid, new StringBuffer("Can't handle GeneralName :").append(gn.toString()).toString(), null);
        }        
      }
    }
    //if we get here either no aia extension was found or access descriptions could not be used.  
    return null;
  }


  /**
   * Method to configure the interval for which connections to URLs must be opened.
   *
   * @param timeout the timeout in milliseconds
   */
  public void setTimeout(int timeout) {
    
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout for downloading certificates must not be negative.");
    }
    // Example: 60000 gives 30000 ms each for connect and read. Odd values lose a millisecond (5
    // gives 2). Zero means no timeout for URLConnection.
    timeout_ = timeout / 2; //divide by 2 because both the connect and the read timeout are set to this value.
  }

}
