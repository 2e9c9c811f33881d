package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertSelectorHandler;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.x509.X509Certificate;

/**
 * Implementation of the CertSelectorHandler for the type DirectoryCertStore.
 * 
 */
public class DirectoryCertSelectorHandler implements CertSelectorHandler {

  /**
   * C'tor. Creates a new instance of this class.
   */
  public DirectoryCertSelectorHandler() {
  }

  /**
   * Returns a {@link DirectoryCertSelector} for the given certificate.
   * 
   * @param certI
   *          the certificate to generate selector for
   * @return {@link SubjectDNCertSelector} instance for the given certificate
   * @throws CertStoreException
   *           if problems occurr while initialization
   */
  public SubjectDNCertSelector getCertSelector(X509Certificate certI)
      throws CertStoreException {
    // This selector also compares the SHA fingerprint, so a lookup finds only this exact
    // certificate, not others issued to the same subject.
    return new DirectoryCertSelector(certI);
  }

  /**
   * Returns a {@link DirectoryCertSelector} using the given Name.
   * 
   * @param nameI
   *          The Name to use as SubjectDN in the selector.
   * @return {@link SubjectDNCertSelector} instance for the given Name
   * @throws CertStoreException
   *           if problems occurr while initialization
   */
  public SubjectDNCertSelector getCertSelector(Name nameI)
      throws CertStoreException {
    // A name-only selector carries no hash and accepts every certificate stored under that
    // subject.
    return new DirectoryCertSelector(nameI);
  }

  /**
   * Returns the name of the type handled by this handler.
   * 
   * @return the name of the type handled by this handler.
   */
  public String getSupportedType() {
    // Must equal the type string checked by DirectoryCertStore and set by its parameters.
    return "directory";
  }
}
