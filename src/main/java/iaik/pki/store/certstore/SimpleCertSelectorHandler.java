/*
 * Default CertSelectorHandler, registered under "DEFAULT", which CertSelectorFactory falls back to
 * for a null or unregistered type. Each call returns a new SimpleCertSelector built from the
 * certificate or name.
 */
package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

/**
 * creates simple CertSelectors. Does only parse the Subject DN and does no other filtering.
 * 
 */
public class SimpleCertSelectorHandler implements CertSelectorHandler {

  /**
   * unique identifier that specifies the type this handler creates.
   */
  public static final String SUPPORTED_TYPE = "DEFAULT";

  /**
   * creates a simple selector on a given base certificate.
   * 
   * @param cert
   *          X509Certificate to create a CertSelectoe to
   * @return the Certselector.
   * @throws CertStoreException
   *           on error
   */
  public SubjectDNCertSelector getCertSelector(X509Certificate cert) throws CertStoreException {
    // A null cert is rejected by the SubjectDNCertSelector constructor with NullPointerException,
    // not with CertStoreException.
    return new SimpleCertSelector(cert);
  }

  /**
   * creates a simple selector on a given subjectDN.simple search.
   * 
   * @param name
   *          subject DN to search in all certstore types
   * @return the selector
   * @throws CertStoreException
   *           on error
   */
  public SubjectDNCertSelector getCertSelector(Name name) throws CertStoreException {
    return new SimpleCertSelector(name);
  }

    /* @see
     * iaik.pki.store.certstore.CertSelectorHandler#getSupportedType()
     */
  public String getSupportedType() {
    // CertSelectorFactory keys its handler table on this value, so it also serves as the fallback
    // lookup key.
    return SUPPORTED_TYPE;
  }

}
