/*
 * The PKIModule that PKIFactory.getPKIModule hands out. The factory injects the shared cert info
 * store, a path constructor with its timeout set and the configured validation factory. A
 * validation turns user CRLs and OCSP responses into SupplementalRevocationSources, asks the path
 * constructor for candidate chains (target first, trust anchor last) up to the profile's trust
 * store, and validates them one by one with a fresh validator until one is valid.
 * internalValidateCertificate is public because RevocationTrustProfileImpl calls it, after a cast,
 * to validate CRL signers and OCSP responders.
 */
package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/**
 * Default {@link PKIModule} implementation.
 */
public class PKIModuleImpl implements PKIModule {

  // ---------------------------------------------------------------------------

  /**
   * Default log.
   */
  protected static Log log_ = LogFactory.getLog ("pki");

  /**
   * The profile this module validates by.
   */
  protected PKIProfile profile_;

  /**
   * The factory that creates one validator per candidate chain.
   */
  protected ValidationFactory validationFactory_;

  /**
   * The constructor of candidate certification paths.
   */
  protected CertPathConstructor pathConstructor_;

  /**
   * The store in which issuers are looked up.
   */
  protected CertInfoStore certInfoStore_;

  // ---------------------------------------------------------------------------

  /**
   * Constructor.
   *
   * @param profile the profile to validate by; must not be null
   */
  public PKIModuleImpl (final PKIProfile profile) {
    if (profile == null) {
      throw new NullPointerException ("PKI profile must not be null.");
    }
    profile_ = profile;
  }

  // ---------------------------------------------------------------------------

  /**
   * @see PKIModule#setValidationFactory(ValidationFactory)
   */
  public void setValidationFactory (final ValidationFactory vf) {
    validationFactory_ = vf;
  }

  /**
   * @see PKIModule#setPathConstructor(CertPathConstructor)
   */
  public void setPathConstructor (final CertPathConstructor pcm) {
    pathConstructor_ = pcm;
  }

  /**
   * @see PKIModule#setDefaultCertInfoStore(CertInfoStore)
   */
  public void setDefaultCertInfoStore (final CertInfoStore store) {
    certInfoStore_ = store;
  }

  // ---------------------------------------------------------------------------

  /**
   * Validates a certificate, using the given CRLs and OCSP responses in addition to, or, when
   * allowDownload is false, instead of downloaded revocation information.
   *
   * @see PKIModule#validateCertificate(Date, X509Certificate, X509Certificate[], X509CRL[],
   *      OCSPResponse[], boolean, boolean[], TransactionId)
   */
  public PKIResult validateCertificate (final Date validationDate,
      final X509Certificate certificate,
      final X509Certificate[] userProvidedIntermediateCAs,
      final X509CRL[] userProvidedCRLs,
      final OCSPResponse[] userProvidedOCSPResponses, final boolean allowDownload,
      final boolean[] oscpRequestSent, final TransactionId tid)
      throws PKIException {
    // TODO(issue 6, start): check certificate and the three injected collaborators (PKIException
    // "<class>:n"); wrap user CRLs (key RFC2253 issuer + reason flags, at least "-1") and OCSP
    // responses (key CertID of each SingleResponse) as supplemental sources created through
    // RevocationFactory.createRevocationSource("pki:dummy", type) with setIsSupplemental, in
    // new SupplementalRevocationSources(!allowDownload), or pass null when there are none and
    // downloads are allowed; then internalValidateCertificate; set oscpRequestSent[0] when
    // this validation sent an OCSP request (gaps-core-config.md §4).
    throw new UnsupportedOperationException ("not yet implemented");
  }

  /**
   * Validates a certificate with downloads allowed and no user CRLs or OCSP responses.
   *
   * @see PKIModule#validateCertificate(Date, X509Certificate, X509Certificate[], boolean[],
   *      TransactionId)
   */
  public PKIResult validateCertificate (final Date validationDate,
      final X509Certificate certificate,
      final X509Certificate[] userProvidedIntermediateCAs,
      final boolean[] oscpRequestSent, final TransactionId tid)
      throws PKIException {
    return validateCertificate (validationDate, certificate,
        userProvidedIntermediateCAs, null, null, true, oscpRequestSent, tid);
  }

  // ---------------------------------------------------------------------------

  /**
   * Validates a certificate with the given supplemental revocation sources. Used by this class
   * and, to validate CRL signers and OCSP responders, by RevocationTrustProfileImpl.
   *
   * @param date the validation date
   * @param certificate the certificate to validate
   * @param supplementalRevocationSources user CRLs and OCSP responses, or null
   * @param userProvidedIntermediateCAs further CA certificates for path construction, or null
   * @param tid the transaction id for logging
   * @return the result; invalid, not an exception, when no path to a trust anchor exists; its
   *         validation result is never null
   * @throws PKIException on an internal error during path construction or validation, or when
   *           the validation of revocation signers would recurse without end
   */
  public PKIResult internalValidateCertificate (final Date date,
      final X509Certificate certificate,
      final SupplementalRevocationSources supplementalRevocationSources,
      final X509Certificate[] userProvidedIntermediateCAs, final TransactionId tid)
      throws PKIException {
    // TODO(issue 6, start): trust store via TrustStoreFactory.getInstance(
    // profile_.getTrustStoreProfile(), tid); chains from pathConstructor_.constructPaths(...);
    // no chain -> PKIResultImpl of an INVALID ValidationResultImpl ("CHAINING"); else per chain
    // a new validator from validationFactory_.getValidator(profile_.getValidationProfile(), tid)
    // and validateChain(chain, date, this, profile_.getRevocationProfile(), suppl., tid) until
    // one is VALID; guard against endless recursion through signer validation.
    throw new UnsupportedOperationException ("not yet implemented");
  }
}
