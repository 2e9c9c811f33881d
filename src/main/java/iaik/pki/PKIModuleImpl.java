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

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultImpl;
import iaik.pki.pathvalidation.Validator;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.SingleResponse;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

  /**
   * The URI of user-given revocation sources; the status checkers replace it by the URI of the
   * distribution point or responder they use them for.
   */
  protected static final String DUMMY_URI = "pki:dummy";

  /**
   * The reason flags of a distribution point without reasons, the part of the key under which
   * CRLCertificateStatusChecker looks a user-given CRL up.
   */
  protected static final String ALL_REASONS = "-1";

  /**
   * The certificates being validated on the current thread. The validation of CRL signers and
   * OCSP responders re-enters internalValidateCertificate; a certificate met again would loop.
   */
  protected static ThreadLocal inProgress_ = new ThreadLocal() {
    protected Object initialValue () {
      return new HashSet ();
    }
  };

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
    SupplementalRevocationSources supplemental = null;
    if (userProvidedCRLs != null || userProvidedOCSPResponses != null || !allowDownload) {
      supplemental = new SupplementalRevocationSources (!allowDownload);
      final RevocationFactory factory = RevocationFactory.getInstance (tid);
      final Hashtable crls = new Hashtable ();
      for (int i = 0; userProvidedCRLs != null && i < userProvidedCRLs.length; i++) {
        final CRLRevocationSource source = (CRLRevocationSource) factory
            .createRevocationSource (DUMMY_URI, RevocationSourceTypes.CRL);
        source.setCRL (userProvidedCRLs[i], tid);
        source.setIsSupplemental ();
        try {
          // the key CRLCertificateStatusChecker builds: RFC 2253 issuer and reason flags
          crls.put (((Name) userProvidedCRLs[i].getIssuerDN ()).getRFC2253String ()
              + ALL_REASONS, source);
        } catch (RFC2253NameParserException e) {
          throw new PKIException ("Cannot read the issuer of a given CRL.", e,
              getClass ().getName () + ":2");
        }
      }
      supplemental.setCrlRevocationSources (crls);
      final Hashtable responses = new Hashtable ();
      for (int i = 0; userProvidedOCSPResponses != null
          && i < userProvidedOCSPResponses.length; i++) {
        final OCSPRevocationSource source = (OCSPRevocationSource) factory
            .createRevocationSource (DUMMY_URI, RevocationSourceTypes.OCSP);
        source.setOCSPResponse (userProvidedOCSPResponses[i], tid);
        source.setIsSupplemental ();
        // the key OCSPCertificateStatusChecker looks up: the CertID of each single response
        final SingleResponse[] singles = source.getBasicResponse ().getSingleResponses ();
        for (int j = 0; j < singles.length; j++) {
          responses.put (singles[j].getReqCert ().getReqCert (), source);
        }
      }
      supplemental.setOcspRevocationSources (responses);
    }

    final Date start = new Date ();
    final PKIResult result = internalValidateCertificate (validationDate, certificate,
        supplemental, userProvidedIntermediateCAs, tid);
    if (oscpRequestSent != null && oscpRequestSent.length > 0) {
      oscpRequestSent[0] = ocspRequestSent (result.getValidationResult ()
          .getRevocationInfoList (), start);
    }
    return result;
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
    if (certificate == null) {
      throw new NullPointerException ("Certificate must not be null.");
    }
    if (validationFactory_ == null || pathConstructor_ == null || certInfoStore_ == null) {
      throw new PKIException ("PKI module not completely set up.", null,
          getClass ().getName () + ":1");
    }
    final Set inProgress = (Set) inProgress_.get ();
    if (!inProgress.add (certificate)) {
      throw new PKIException ("Validation of " + certificate.getSubjectDN ()
          + " depends on itself.", null, getClass ().getName () + ":3");
    }
    try {
      final TrustStore trustStore = TrustStoreFactory.getInstance (
          profile_.getTrustStoreProfile (), tid);
      final List chains = pathConstructor_.constructPaths (certificate,
          userProvidedIntermediateCAs, trustStore, certInfoStore_,
          profile_.useAuthorityInfoAccess (), profile_.autoAddCertificates (), tid);
      log_.debug (tid, chains.size () + " candidate certification path(s) found.", null);

      ValidationResult result = null;
      for (Iterator it = chains.iterator (); it.hasNext ();) {
        final Validator validator = validationFactory_.getValidator (
            profile_.getValidationProfile (), tid);
        result = validator.validateChain ((List) it.next (), date, this,
            profile_.getRevocationProfile (), supplementalRevocationSources, tid);
        if (ValidationResult.VALID.equals (result.getStatus ())) {
          break;
        }
      }
      if (result == null) {
        log_.info (tid, "No certification path to a trust anchor found for "
            + certificate.getSubjectDN () + ".", null);
        final ValidationResultImpl none = new ValidationResultImpl (ValidationResult.INVALID,
            null, null, null);
        none.setFailedReason (ValidationResult.CHAINING);
        result = none;
      }
      return new PKIResultImpl (result);
    } finally {
      inProgress.remove (certificate);
    }
  }

  /**
   * Tells whether the revocation infos name an OCSP response that was fetched (not given by the
   * user, not taken from a cache) since the given time.
   *
   * @param revocationInfos the RevocationInfo objects of a validation result
   * @param since the start of the validation
   * @return true if an OCSP request was sent since then
   */
  protected boolean ocspRequestSent (final Collection revocationInfos, final Date since) {
    for (Iterator it = revocationInfos.iterator (); it.hasNext ();) {
      final List sources = ((RevocationInfo) it.next ()).getRevocationSources ();
      for (int i = 0; i < sources.size (); i++) {
        final RevocationSource source = (RevocationSource) sources.get (i);
        if (source != null && RevocationSourceTypes.OCSP.equals (source.getType ())
            && !source.isSupplemental () && source.getDownloadTime () != null
            && !source.getDownloadTime ().before (since)) {
          return true;
        }
      }
    }
    return false;
  }
}
