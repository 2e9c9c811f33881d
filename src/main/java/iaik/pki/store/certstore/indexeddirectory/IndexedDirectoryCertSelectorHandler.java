/*
 * Creates the cert selectors for indexed directory cert stores: subject name selectors that can
 * also match an exact certificate, as the directory cert store's selectors do.
 */
package iaik.pki.store.certstore.indexeddirectory;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertSelectorHandler;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.x509.X509Certificate;

/**
 * {@link CertSelectorHandler} of the type "indexeddirectory".
 */
public class IndexedDirectoryCertSelectorHandler implements CertSelectorHandler {

  /**
   * Creates a new instance.
   */
  public IndexedDirectoryCertSelectorHandler() {
  }

  /**
   * Returns a selector for the subject of a certificate (and that certificate).
   *
   * @param cert the certificate
   * @return the selector
   * @throws CertStoreException if the selector cannot be created
   */
  public SubjectDNCertSelector getCertSelector(X509Certificate cert) throws CertStoreException {
    return new DirectoryCertSelector(cert);
  }

  /**
   * Returns a selector for a subject name.
   *
   * @param name the subject name
   * @return the selector
   * @throws CertStoreException if the selector cannot be created
   */
  public SubjectDNCertSelector getCertSelector(Name name) throws CertStoreException {
    return new DirectoryCertSelector(name);
  }

  /**
   * @see CertSelectorHandler#getSupportedType()
   */
  public String getSupportedType() {
    return CertStoreTypes.INDEXED_DIRECTORY;
  }
}
