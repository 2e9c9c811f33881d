package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

/**
 * creates a CertSelector specific to a given CertSelector type
 * 
 */
public interface CertSelectorHandler {

  /**
   * creates a CertSelector handled by the concrete implementor for a given CertStoreType.
   * 
   * @param cert
   *          The Subject of this Cert will be queried from one or more certificate stores
   * @return a suitable certificate selector
   * @throws CertStoreException
   *           if a problem arises
   */
  public abstract SubjectDNCertSelector getCertSelector(X509Certificate cert) throws CertStoreException;

  /**
   * creates a CertSelector handled by the concrete implementor for a given CertStoreType.
   * 
   * @param name
   *          X500Name that will be queried from one or more certificate stores
   * @return a suitable certificate selector
   * @throws CertStoreException
   *           if a problem arises
   */
  public abstract SubjectDNCertSelector getCertSelector(Name name) throws CertStoreException;

  /**
   * the type of CertSelector can create
   * 
   * @return the type this object can create
   */
  public abstract String getSupportedType();

}
