/*
 * Sends an OCSP request to the responder named by a revocation source's URI and fills the source
 * with the response: an HTTP POST of the DER request (Content-Type application/ocsp-request) with
 * the configured connect and read timeouts. The request comes in the supplemental request data.
 */
package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.ocsp.OCSPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Retrieves OCSP responses over HTTP.
 */
public class OCSPRetriever implements RevocationInfoRetriever {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** Timeout in milliseconds for a request. */
  protected int timeout_ = 2 * 60 * 1000;

  /**
   * Creates a retriever with the default timeout of 120000 ms.
   */
  public OCSPRetriever() {
  }

  /**
   * Sends the OCSPRequest found in supplementalRequestData to the source's URI and fills the
   * source with the response.
   *
   * @see RevocationInfoRetriever#update(RevocationSource, Collection, TransactionId)
   */
  public void update(RevocationSource source, Collection supplementalRequestData,
      TransactionId tid) throws RevocationStoreException {
    if (!"ocsp".equals(source.getType())) {
      throw new RevocationStoreException(source.getType() + " not supported.", null,
          getClass().getName() + ":1");
    }
    OCSPRequest request = null;
    if (supplementalRequestData != null) {
      for (Iterator it = supplementalRequestData.iterator(); it.hasNext();) {
        Object o = it.next();
        if (o instanceof OCSPRequest) {
          request = (OCSPRequest) o;
          break;
        }
      }
    }
    if (request == null) {
      throw new RevocationStoreException("No OCSP request to send to \"" + source.getUri()
          + "\".", null, getClass().getName() + ":2");
    }
    String uri = source.getUri();
    log_.info(tid, "Sending OCSP request to \"" + uri + "\".", null);
    try {
      URLConnection urlCon = new URL(uri).openConnection();
      if (!(urlCon instanceof HttpURLConnection)) {
        throw new RevocationStoreException("Not an http URI: \"" + uri + "\".", null,
            getClass().getName() + ":5");
      }
      HttpURLConnection con = (HttpURLConnection) urlCon;
      con.setConnectTimeout(timeout_);
      con.setReadTimeout(timeout_);
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/ocsp-request");
      byte[] body = request.getEncoded();
      OutputStream out = con.getOutputStream();
      try {
        out.write(body);
      } finally {
        out.close();
      }
      int code = con.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new RevocationStoreException("OCSP responder \"" + uri + "\" answered HTTP " + code,
            null, getClass().getName() + ":3");
      }
      InputStream in = con.getInputStream();
      try {
        source.readFrom(in, tid);
      } finally {
        in.close();
      }
      source.setDownloadTime(new Date());
    } catch (IOException e) {
      log_.info(tid, "Error while sending OCSP request to \"" + uri + "\".", null);
      throw new RevocationStoreException("Error while sending OCSP request to \"" + uri + "\".",
          e, getClass().getName() + ":4");
    }
  }

  /**
   * @see RevocationInfoRetriever#setTimeout(int)
   */
  public void setTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException(
          "Timeout for downloading revocation data must not be negative.");
    }
    timeout_ = timeout;
  }
}
