package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/**
 * PKI main module interface.
 * 
 */
public interface PKIModule {
  
  /**
   * Sets the validation factory to be used for path validation.
   * 
   * @param vf
   *          The ValidationFactory to be used for path validation.
   */
  void setValidationFactory (ValidationFactory vf);
  
  // ---------------------------------------------------------------------------
  
  /**
   * Sets the path constructor module to be used.
   * 
   * @param pcm
   *          The constructor to use.
   */
  void setPathConstructor (CertPathConstructor pcm);
  
  // ---------------------------------------------------------------------------
  
  /**
   * Sets the default certificate information store to use when searching for
   * certificate path parts.
   * 
   * @param store
   *          Default store to use for retrieving certificate path parts.
   */
  void setDefaultCertInfoStore (CertInfoStore store);
  
  // ---------------------------------------------------------------------------
  
  /**
   * Validates the given certificate.
   * 
   * @param validationDate
   *          The date to be used for the certificate path validation.
   * @param certificate
   *          The X.509 certificate to be validated.
   * @param userProvidedIntermediateCAs
   *          A list of user-provided X.509 CA certificates which shall be
   *          considered in building the certification path.
   * @param userProvidedCRLs
   *          Array of X.509 CRLs passed by the user, or <code>null</code>.
   * @param userProvidedOCSPResponses
   *          Array of OCSP reponses to be used.
   * @param allowDownload
   *          Whether downloading is allowed.
   * @param oscpRequestSent
   *          Flags regarding sent OCSP requests.
   * @param tid
   *          The transaction ID regarding the certificate that has to be
   *          checked.
   * @return The validation result.
   * @throws PKIException
   *           If an error occurred during path building or path validation.
   */
  PKIResult validateCertificate (Date validationDate, X509Certificate certificate,
      X509Certificate[] userProvidedIntermediateCAs, X509CRL[] userProvidedCRLs,
      OCSPResponse[] userProvidedOCSPResponses, boolean allowDownload, 
      boolean[] oscpRequestSent, TransactionId tid) throws PKIException;
  
  // ---------------------------------------------------------------------------
  
  /**
   * Validates the given certificate.
   * 
   * @param validationDate
   *          The date to be used for the certificate path validation.
   * @param certificate
   *          The X.509 certificate to be validated.
   * @param userProvidedIntermediateCAs
   *          A list of user-provided X.509 CA certificates which shall be
   *          considered in building the certification path.
   * @param oscpRequestSent
   *          Flags regarding sent OCSP requests.
   * @param tid
   *          The transaction ID regarding the certificate that has to be
   *          checked.
   * @return The validation result.
   * @throws PKIException
   *           If an error occurred during path building or path validation.
   */
  PKIResult validateCertificate (Date validationDate,
      X509Certificate certificate, X509Certificate[] userProvidedIntermediateCAs,
      boolean[] oscpRequestSent, TransactionId tid)
      throws PKIException;
}
