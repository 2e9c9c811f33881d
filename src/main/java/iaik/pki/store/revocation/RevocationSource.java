/*
 * One piece of revocation information, a CRL or an OCSP response, together with where it came
 * from (type and URI), who issued it, when it was issued, when it expires and when it was
 * downloaded. AbstractRevocationSource implements all of it except the encoding, the parsing and
 * the next update, which CRLRevocationSourceImpl and the OCSP source supply.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Date;

/**
 * A CRL or OCSP response and its origin.
 */
public interface RevocationSource {

  /**
   * Returns the type of this source.
   *
   * @return "crl" or "ocsp" (iaik.pki.revocation.RevocationSourceTypes)
   */
  public String getType();

  /**
   * Returns the URI this source was or is to be fetched from.
   *
   * @return the URI; "pki:dummy" for sources given by the user
   */
  public String getUri();

  /**
   * Sets the URI of this source, e.g. when a user-given source is used for a distribution point.
   *
   * @param uri the URI
   */
  public void setUri(String uri);

  /**
   * Returns the date the CRL or response was issued (thisUpdate).
   *
   * @return the issuing date, null until the document has been read
   */
  public Date getTime();

  /**
   * Returns the life time of the document: nextUpdate - thisUpdate in milliseconds.
   *
   * @return the life time, -1 if the document has no next update
   */
  public long getLifeCycleTime();

  /**
   * Returns the date at which newer information is expected.
   *
   * @return the next update, or null if the document has none
   */
  public Date getNextUpdate();

  /**
   * Returns the date this source was downloaded.
   *
   * @return the download date, or null (read from the archive, given by the user)
   */
  public Date getDownloadTime();

  /**
   * Sets the date this source was downloaded.
   *
   * @param downloadTime the download date
   */
  public void setDownloadTime(Date downloadTime);

  /**
   * Returns the certificate of the issuer of the document, once it has been established.
   *
   * @return the issuer certificate, or null
   */
  public X509Certificate getIssuer();

  /**
   * Sets the certificate of the issuer of the document.
   *
   * @param issuer the issuer certificate; must not be null
   */
  public void setIssuer(X509Certificate issuer);

  /**
   * Returns the encoding of the document.
   *
   * @return the DER encoding
   * @throws RevocationStoreException if there is no document yet or it cannot be encoded
   */
  public byte[] toByteArray() throws RevocationStoreException;

  /**
   * Reads the document from a stream.
   *
   * @param in the stream
   * @param tid the transaction id for logging
   * @throws RevocationStoreException if the document cannot be read or is not usable
   */
  public void readFrom(InputStream in, TransactionId tid) throws RevocationStoreException;

  /**
   * Tells whether this source was given by the user (supplemental).
   *
   * @return true if supplemental
   */
  public boolean isSupplemental();

  /**
   * Marks this source as given by the user (supplemental).
   */
  public void setIsSupplemental();
}
