package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.CertificateStatusChecker;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.revocation.RevocationTrustProfile;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.Constants;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * The implementation of Validator. It implements the X509 path validation.
 * 
 */
class ValidatorImpl implements Validator, ValidationStatus {

  /**
   * Property selecting if a single certificated should be checked to be valid.
   * Default behaviour is not to do so.
   * 
   */
  public final static String CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY = "iaik.pki.pathvalidation.CheckOneCertChainValidity";

  /** Log channel to log validation process. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** Validation configuration associated with this validator. */
  protected ValidationConfiguration configuration_;

  /** Validation profile associated with this validator. */
  protected ValidationProfile profile_;

  /** Root node of the valid policy tree. */
  protected PolicyNodeImpl policyTree_;

  /** Index of the certificate currently processed. */
  protected int certificateIndex_;

  /** The inhibit_any_policy variable. */
  protected int inhibitAnyPolicy_;

  /** The inhibit_policy_mapping variable. */
  protected int inhibitPolicyMapping_;

  /** THe require_explicit_policy variable. */
  protected int requireExplicitPolicy_;

  /** The max_path_length variable. */
  protected int maxPathLength_;

  /** Teh process chaining mode. */
  protected String chainingMode_;

  /** Certificate chain currently used. */
  protected List chain_;

  /** Certificate status checker used for status checking. */
  protected CertificateStatusChecker statusChecker_;

  /** The permitted subtrees variable. */
  protected PermittedSubtrees permittedSubtrees_;

  /** The excluded subtrees variable. */
  protected ExcludedSubtrees excludedSubtrees_;

  /**
   * This constructor creates a new Vlaidator with the specified
   * ValidationProfile.
   * 
   * @param profile
   *          The ValidationProfile implementing the modified path validation
   *          algorithm to be used, must not be null.
   * @throws NullPointerException
   *           If profile or its initial policy set is null.
   */
  public ValidatorImpl(ValidationProfile profile) {
    if (profile == null) {
      throw new NullPointerException("null profile not allowed");
    }
    if (profile.getInitialPolicySet() == null) {
      throw new NullPointerException("Initial policy set mustn't be null");
    }
    profile_ = profile;
  }

  /**
   * The method for configuring this Validator. This can only done, if the
   * Validator has not been configured before. If the Validator is already
   * configured, a ValidationException is thrown.
   * 
   * @param vc
   *          The ValidationConfiguration to set for this Validator.
   * @param transactionId
   *          Id of the transaction in which the validator is configured.
   * @throws ValidationException
   *           If the validator was already configured.
   */
  protected synchronized void configure(ValidationConfiguration vc,
      TransactionId transactionId) throws ValidationException {

    if (vc == null) {
      throw new NullPointerException(
          "Valdiation configuration must not be null.");
    }

    if (configuration_ != null) {
      log_.error(transactionId, "Validator is already configured.", null);
      throw new ValidationException("Validator is already configured.", null,
          getClass().getName() + ":" + 7);
    }

    log_.debug(transactionId, "Validator successfully configured.", null);

    configuration_ = vc;
  }

  /**
   * Sets the <code>CertificateStatusChecker</code> to be used for the
   * Validator to do revocation checking.
   * 
   * @param statusChecker
   *          The CertificateStatusChecker checker to be used for revocation
   *          checking.
   */
  public void setCertificateStatusChecker(
      CertificateStatusChecker statusChecker) {
    if (statusChecker == null) {
      throw new NullPointerException("Staus checker must not be set to null");
    }
    statusChecker_ = statusChecker;
  }

  /**
   * Initialize the chain.
   * 
   * @param certChain
   *          The chain to process.
   * @param tid
   * @throws ValidationException
   */
  protected void init(List certChain, TransactionId tid)
      throws ValidationException {
    if (certChain == null) {
      throw new NullPointerException("Can't validate null certpath");

    }
    if (certChain.size() == 0) {
      log_.error(tid, "Certificate chain must at least contain one cert", null);
      throw new ValidationException("Can't validate empty chain", null,
          getClass().getName() + ":" + 1);
    }
    chain_ = certChain;
    if (certChain.size() > 1) {
      certificateIndex_ = 0;
      int lastIndex = certChain.size() - 1;

      if (profile_.getPolicyProcessing()) {
        policyTree_ = new PolicyNodeImpl();
        // A state variable starts at 0 when its initial flag is set, otherwise at chain size
        // (lastIndex + 1), which dec() cannot drive to 0 within the path; e.g. a three-element
        // chain starts at 3.
        inhibitAnyPolicy_ = profile_.getInitialAnyPolicyInhibit() ? 0
            : lastIndex + 1;
        inhibitPolicyMapping_ = profile_.getInitialPolicyMappingInhibit() ? 0
            : lastIndex + 1;
        requireExplicitPolicy_ = profile_.getInitialExplicitPolicy() ? 0
            : lastIndex + 1;

        if (log_.isDebugEnabled()) {
          StringBuffer sb = new StringBuffer("inhibitAnyPolicy = ");
          sb.append(inhibitAnyPolicy_);
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("inhibitPolicyMapping = ");
          sb.append(inhibitPolicyMapping_);
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("requireExplicitPolicy = ");
          sb.append(requireExplicitPolicy_);
          log_.debug(tid, sb.toString(), null);
        }
      } else {
        policyTree_ = null;
      }

      if (profile_.getNameConstraintsProcessing()) {
        permittedSubtrees_ = new PermittedSubtrees();
        excludedSubtrees_ = new ExcludedSubtrees();
      }
      // One less than the chain size, since the anchor does not count toward the path length.
      maxPathLength_ = lastIndex;
    }

  }

  /**
   * Decrements its argument by 1, except if its argument is set to 0. Useful to
   * decrement policy state variables in a certificate chain.
   * 
   * @param value
   *          an int
   * @return value-1 if value>0 or value if value==0.
   */
  protected static int dec(int value) {
    if (value > 0) {
      return value - 1;
    } else {
      return value;
    }
  }

  /**
   * This method is used to check whether a chain was indeed a chain. This is
   * done during "normal" cert chain processing used in conjunction with
   * revocation checking. It must be determined if a revoked certificate was
   * indeed a chain element or just some certificate not belonging to any chain.
   * 
   * @param chain
   *          The certificate chain.
   * @param chainIndex
   *          Index of the certificate that failed the revocation check; it is
   *          used as the first issuer.
   * @param workingKey
   *          The valid working key up to this point.
   * @param tid
   *          Id of the current transaction.
   * @return True, if the chain is indeed a chain.
   * @throws CertInfoStoreException
   *           If some certificate information cannot be retrieved.
   */
  protected boolean wasIndeedAChain(List chain, int chainIndex,
      PublicKey workingKey, TransactionId tid) throws CertInfoStoreException {

    ListIterator chainIter = chain.listIterator(chainIndex + 1);
    CertIssuer issuerCertInfo = (CertIssuer) chainIter.previous();
    /*
     * go up to the top. check the signature for each cert
     */
    while (chainIter.hasPrevious()) {
      CertInfo certInfo = (CertInfo) chainIter.previous();
      if (checkSignature(certInfo, issuerCertInfo, workingKey, tid)) {
        PublicKey issuerKey = workingKey;
        workingKey = certInfo.getCertificate(tid).getPublicKey();
        workingKey = KeyHandler.getKey(workingKey, issuerKey, tid); // get the key
        if (chainIter.hasPrevious()) {
          /*
           * The subject becomes the issuer of the next element, unless it is
           * the last element of the chain.
           */
          issuerCertInfo = (CertIssuer) certInfo;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Certificates whose CertInfo cannot be read are logged and skipped, so the returned list can be
   * shorter than the input; null input yields an empty list.
   */
  protected List toCertChain(List certInfoChain, TransactionId tid) {
    if (certInfoChain == null) {
      return new ArrayList();
    }
    List certs = new ArrayList();
    ListIterator iter = certInfoChain.listIterator();
    while (iter.hasNext()) {
      CertInfo certInfo = (CertInfo) iter.next();
      try {
        certs.add(certInfo.getCertificate(tid));
      } catch (CertInfoStoreException e) {
        log_.error(tid, "Cannot get certificate out of certinfo", e);
      }
    }
    return certs;
  }

  /**
   * Validates the given certificate chain. The last element of the chain is
   * the trust anchor.
   * 
   * @param chain
   *          The ordered certificate chain.
   * @param sigDate
   *          The date of signing (for timestamping, for example). It must not
   *          be <code>null</code>.
   * @param pkiModule
   *         The PKIModule that is used for validation.          
   * @param rProfile
   *          The RevocationProfile to be used if revocation checking should be
   *          done during validation. If no revocation checking will be
   *          performed, this parameter may be <code>null</code>.
   * @param supplementalRevocationSources
   *          The <code>SupplementalRevocationSources</code> that should be used
   *          during status checking or <code>null</code> if no such data is
   *          available or should not be used.
   * @param tid
   *          Id of the current transaction.
   * @return The ValidationResultImpl.
   * @throws NullPointerException
   *           If <code>chain</code> is <code>null</code>.
   * @throws PKIException
   *           If an internal error occurred.
   */
  public ValidationResult validateChain(List chain, Date sigDate,
      PKIModule pkiModule, RevocationProfile rProfile,
      SupplementalRevocationSources supplementalRevocationSources,
      TransactionId tid) throws PKIException {
    if (configuration_ == null) {
      log_.error(tid, "Validator not yet configured", null);
      throw new ValidationException("Validator not yet configured", null,
          getClass().getName() + ":" + 2);
    }

    init(chain, tid);

    if (sigDate == null) {
      throw new ValidationException(
          "Profile returned null as validation date", null,
          getClass().getName() + ":" + 3);
    }

    log_.debug(tid, "Validation date: " + sigDate, null);

    ValidationResultImpl result = null;
    // A chain of one element is the trust anchor alone: no signature or revocation check, and its
    // validity period only matters when the system property is "true" (case ignored).
    if (chain.size() == 1) {
      // if chain length is 1, determine if cert is valid at sigDate.
      CertInfo certInfo = (CertInfo) chain.get(0);
      X509Certificate cert = certInfo.getCertificate(tid);
      log_.info(tid, "Only one element (\"" + cert.getSubjectDN()
          + "\") in the chain.", null);
      if (profile_.getRevocationChecking()) {
        log_.info(tid, "Don't perform revocation checking for trust anchor",
            null);
      }

      int validity = checkValidity(cert, sigDate, tid);

      /**
       * Only in case the system property CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY
       * is set to 'true' an invalid certificate is rejected. As the
       * revocation checking isn't performed for the trust anchor, it may makes
       * sense to check the validity of the trust anchor.
       */
      String checkOneCertChainValidityProperty = System
          .getProperty(CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY);
      if ((checkOneCertChainValidityProperty != null)
          && checkOneCertChainValidityProperty.equalsIgnoreCase("true")
          && (validity != 0)) {
        log_.info(tid, "certificate not valid at " + sigDate, null);

        result = new ValidationResultImpl(
            ValidationResult.INVALID,
            ((CertInfo) chain.get(0)).getCertificate(tid).getPublicKey(),
            null, null, toCertChain(chain, tid));

        if (validity == -1) {
          result.setFailedReason(ValidationResult.CERTIFICATE_EXPIRED);
        } else {
          result.setFailedReason(ValidationResult.CERTIFICATE_NOT_YET_VALID);
        }
      } else {
        /**
         * produce a warning if the trust anchor is not valid, return a valid
         * result, as we do not know better.
         */
        if (validity != 0) {
          if (validity == -1) { // certificate is expired
            log_.warn(tid, "Certificate not valid (expired) at " + sigDate
                + ". Accepting anyway, because it is a trust anchor.", null);
          } else { // certificate is not yet valid
            log_.warn(tid, "Certificate not yet valid at " + sigDate
                + ". Accepting anyway, because it is a trust anchor.", null);
          }
        }

        /**
         * return a valid result, as we do not know better.
         */
        result = new ValidationResultImpl(ValidationResult.VALID,
            ((CertInfo) chain.get(0)).getCertificate(tid).getPublicKey(),
            null, null, toCertChain(chain, tid));
      }
      return result;
    }

    int lastIndex = chain.size() - 1;

    log_.debug(tid, "chain.size(): " + chain.size(), null);

    // get first element (trust anchor) -> must be trusted.
    ListIterator chainIter = chain.listIterator(lastIndex + 1);
    CertInfo issuerCertInfo = (CertInfo) chainIter.previous();

    if (log_.isDebugEnabled()) {
      log_.debug(tid, "trust anchor " + issuerCertInfo.getCertificate(tid),
          null);
    }

    X509Certificate trustAnchor = issuerCertInfo.getCertificate(tid);

    String chainingMode = configuration_.getChainingMode(trustAnchor);

    // check whether mode is valid
    if (!ChainingModes.ALL.contains(chainingMode)) {
      throw new ValidationException("Invalid chaining mode: " + chainingMode,
          null, getClass().getName() + ":" + 4);
    }
    log_.debug(tid, "Using chaining mode: " + chainingMode, null);
    // kept for the VALID result
    chainingMode_ = chainingMode;
    // In "chain" mode each certificate is checked at the notBefore date of the certificate it
    // issued, not at sigDate; e.g. an anchor expiring in 2020 still passes for a child issued in
    // 2019. The extra previous()/next() pair only peeks and leaves the iterator where it was.
    if (chainingMode.equals(ChainingModes.CHAIN)
        && chainIter.hasPrevious()) {
      // check validity of trust anchor
      X509Certificate nextCert = ((CertInfo) chainIter.previous())
          .getCertificate(tid);
      Date anchorDate = getIssuingDate(nextCert, tid);
      int validityCode = checkValidity(trustAnchor, anchorDate, tid);
      if (validityCode != 0) {
        log_.info(tid, "TrustAnchor not valid at " + anchorDate, null);
        result = new ValidationResultImpl(ValidationResult.INVALID, null,
            null, chainingMode, toCertChain(chain, tid));
        result.setIndex(lastIndex);
        if (validityCode == -1) {
          result.setFailedReason(ValidationResult.CERTIFICATE_EXPIRED);
        } else {
          result.setFailedReason(ValidationResult.CERTIFICATE_NOT_YET_VALID);
        }
        return result;
      }

      // proceed to next cert for the next iteration
      chainIter.next();
    }

    PublicKey workingKey = KeyHandler.getInitKey(trustAnchor, configuration_,
        tid);
    Date date = null;

    /* only collect revocation info when revocation checking is done */
    List revocationInfos = new ArrayList();
    // create a chain index which corresponds to the certificate number: the list index of the
    // certificate processed (0 = target), as the anchor's lastIndex and wasIndeedAChain take it.
    int chainIndex = lastIndex;
    X509Certificate cert;
    boolean selfIssued;
    Set extensions;
    // The loop only ends through the break once the end entity (index 0) has been handled, or
    // through a return on failure; hasPrevious() cannot be false on entry because init rejects
    // empty chains and size 1 returns early.
    while (true) {
      if (!chainIter.hasPrevious()) {
        throw new ValidationException(
            "Validation error, maybe got chain with 0 elements", null,
            getClass().getName() + ":" + 6);
      }
      CertInfo certInfo = (CertInfo) chainIter.previous();
      certificateIndex_++;
      chainIndex--;
      cert = certInfo.getCertificate(tid);
      if (log_.isDebugEnabled()) {
        log_.debug(tid, "current certificate: " + cert, null);
      }

      /*
       * Check whether current cert is self-issued, [RFC-3280,6.1.3(a)(1)(ii)]
       * If the certificate was not self-issued, verify that
       * max_path_length is greater than zero and decrement max_path_length by
       * 1.
       */
      selfIssued = certInfo.isSelfIssued();
      log_.debug(tid, "selfIssued: " + selfIssued, null);

      /*
       * Check the validity of the current certificate [RFC-3280, 6.1.3(a)(2)]
       */
      if (chainingMode.equals(ChainingModes.CHAIN)) {
        if (chainIter.hasPrevious()) {
          X509Certificate nextCert = ((CertInfo) chainIter.previous())
              .getCertificate(tid);
          date = getIssuingDate(nextCert, tid);
          // proceed to next cert for the next iteration
          chainIter.next();
        } else {
          date = sigDate;
        }
      } else {
        // chainingMode is validate
        date = sigDate;
      }
      int validityCode = checkValidity(cert, date, tid);
      if (validityCode != 0) {

        result = new ValidationResultImpl(ValidationResult.INVALID,
            certInfo.getCertificate(tid).getPublicKey(), null,
            null, toCertChain(chain, tid));

        if (validityCode == 1) { // certificate is not yet valid
          log_.warn(tid, "Certificate not yet valid", null);

          result.setFailedReason(ValidationResult.CERTIFICATE_NOT_YET_VALID);
        }
        if (validityCode == -1) { // certificate is expired
          log_.warn(tid, "Certificate expired", null);
          result.setFailedReason(ValidationResult.CERTIFICATE_EXPIRED);
        }
        result.setIndex(chainIndex);
        result.addRevocationInfos(revocationInfos);
        return result;
      }

      /*
       * Check the signature using the working key [RFC-3280, 6.1.3(a)(3)]
       */

      if (log_.isDebugEnabled()) {
        log_.debug(tid, "verifying the signature with the issuer: "
            + issuerCertInfo.getCertificate(tid), null);
      }
      if (!checkSignature(certInfo, (CertIssuer) issuerCertInfo, workingKey,
          tid)) {
        // chain is invalid
        log_.info(tid, "signature error: chain invalid", null);
        result = new ValidationResultImpl(ValidationResult.INVALID, null,
            null, chainingMode, toCertChain(chain, tid));
        result.setIndex(chainIndex);
        result.setFailedReason(ValidationResult.CHAINING);
        result.addRevocationInfos(revocationInfos);
        return result;
      }

      /*
       * Check the revocation status [RFC-3280, 6.1.3(b)(1)]
       */
      PublicKey issuerKey = workingKey;
      workingKey = certInfo.getCertificate(tid).getPublicKey();
      if (log_.isDebugEnabled()) {
        log_.debug(tid,
            "new working key: " + workingKey.toString(), null);
      }
      workingKey = KeyHandler.getKey(workingKey, issuerKey, tid); // get the
      // key
      if (profile_.getRevocationChecking()) {
        try {
          RevocationTrustProfile trustProfile = new RevocationTrustProfileImpl(
              issuerCertInfo, workingKey, pkiModule);
          RevocationStatus status = statusChecker_
              .getCertificateStatus(cert, issuerCertInfo
                  .getCertificate(tid), issuerKey, date, chainingMode,
                  supplementalRevocationSources, trustProfile, rProfile, tid);
          /* collect (and do not remove) revocationInfo */
          Collection revocationInfoList = status.getRevocationInfoList();
          if (revocationInfoList != null) {
            Iterator revIt = revocationInfoList.iterator();
            while (revIt.hasNext()) {
              RevocationInfo revocationInfo = (RevocationInfo) revIt.next();
              // Only insert if not revInfo exists
              if (!revocationInfos.contains(revocationInfo)) {
                revocationInfos.add(revocationInfo);
              }
            }
          }
          if (log_.isDebugEnabled()) {
            log_.debug(tid, "Certificate status: " + status, null);
          }
          /* if status is not VALID, there is a revocation */
          if (!status.getStatusCode()
              .equals("Valid")) {
            log_.info(tid, "Certificate revocation check failed "
                + status.getStatusCode(), null);
            result = new ValidationResultImpl(ValidationResult.INVALID, null,
                null, chainingMode, toCertChain(chain, tid));
            result.setIndex(chainIndex);
            // A non-Valid status is only reported as REVOCATION if the signatures from this
            // certificate up to the end entity also verify; otherwise the revoked certificate is
            // treated as not part of the path and the failure is reported as CHAINING.
            if (wasIndeedAChain(chain, chainIndex, workingKey, tid)) {
              result.setFailedReason(ValidationResult.REVOCATION);
              result.setStatus(status);
            } else {
              result.setFailedReason(ValidationResult.CHAINING);
            }
            result.addRevocationInfos(revocationInfos);
            return result;
          }
        } catch (Exception e) {
          log_.info(tid, "Certificate status checking failed", e);
          /*
           * throw exception to let the application decide how to proceed
           */
          throw new ValidationException("Certificate status checking failed",
              e, getClass().getName() + ":" + 5);
        }
      }

      // Must run after the revocation check, which still needs the issuer of the current
      // certificate.
      issuerCertInfo = certInfo; // used for the next iteration

      /*
       * Signature valid, certificate valid w.r.t. current time and not
       * revoked. Now check for extensions. [RFC-3280 6.1.3] Both critical and
       * non-critical extensions are collected.
       */
      log_.debug(tid, "checking extensions", null);

      String next;
      extensions = new HashSet();
      Set oids = cert.getCriticalExtensionOIDs();

      if (oids != null) {
        extensions.addAll(oids);
        log_
            .debug(tid, oids.size() + " critical extensions found", null);
      } else {
        log_.debug(tid, "no critical extensions found", null);
      }

      oids = cert.getNonCriticalExtensionOIDs();
      if (oids != null) {
        extensions.addAll(oids);
        log_.debug(tid, oids.size() + " non critical extensions found",
            null);
      } else {
        log_.debug(tid, "no non critical extensions found", null);
      }
      log_.debug(tid, "handling extensions", null);

      /*
       * Handle hierarchical (standard) extensions. Note: order is important.
       */
      /*
       * [RFC-3280, 6.1.3(b)(2)] Check the Subject Alternative Name extension
       * if the certificate is not self-issued or is the last one.
       */
      if (profile_.getNameConstraintsProcessing()) {
        // Self-issued intermediate certificates are exempt from name checks; the end entity is
        // always checked, self-issued or not.
        if (!selfIssued || !chainIter.hasPrevious()) {

          /* Try to validate this extension. */
          if (!handleExtension(SubjectAltName.oid, cert, extensions, tid)) {
            result = new ValidationResultImpl(ValidationResult.INVALID, null,
                null, chainingMode, toCertChain(chain, tid));
            result.setIndex(chainIndex);
            result.setFailedReason(ValidationResult.EXTENSIONS);
            result.addRevocationInfos(revocationInfos);
            return result;
          }
        } else {
          // not left to the handling of the remaining extensions either
          extensions.remove(SubjectAltName.oid.getID());
        }
      } else {
        extensions.remove(SubjectAltName.oid.getID());
      }

      /* [RFC-3280, 6.1.3(b)(3)] CertificatePolicies */
      if (profile_.getPolicyProcessing()) {

        if (!handleExtension(CertificatePolicies.oid, cert, extensions, tid)) {
          result = new ValidationResultImpl(ValidationResult.INVALID, null,
              null, chainingMode, toCertChain(chain, tid));
          result.setIndex(chainIndex);
          result.setFailedReason(ValidationResult.EXTENSIONS);
          result.addRevocationInfos(revocationInfos);
          return result;
        }
      } else {
        extensions.remove(CertificatePolicies.oid.getID());
      }

      // The end entity skips mapping, constraint, path length, basic constraints and key usage
      // processing of the loop; the wrap-up handles its PolicyConstraints and remaining extensions
      // instead.
      if (!chainIter.hasPrevious()) {
        break; // last certificate reached -> proceed with wrap-up
      }

      if (profile_.getPolicyProcessing()) {

        /* [RFC-3280, 6.1.3(b)(4)] PolicyMappings */
        if (!handleExtension(PolicyMappings.oid, cert, extensions, tid)) {
          result = new ValidationResultImpl(ValidationResult.INVALID, null,
              null, chainingMode, toCertChain(chain, tid));
          result.setIndex(chainIndex);
          result.setFailedReason(ValidationResult.EXTENSIONS);
          result.addRevocationInfos(revocationInfos);
          return result;
        }

        /*
         * update the policy state before processing the POLICY_CONSTRAINTS.
         */
        if (!selfIssued) { // Let self-issued certs not
          // decrement the values.
          requireExplicitPolicy_ = dec(requireExplicitPolicy_);
          inhibitPolicyMapping_ = dec(inhibitPolicyMapping_);
          inhibitAnyPolicy_ = dec(inhibitAnyPolicy_);
          if (log_.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("Updating policy varaibles:");
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("requireExplicitPolicy  = ");
            sb.append(requireExplicitPolicy_);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitPolicyMapping   = ");
            sb.append(inhibitPolicyMapping_);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitAnyPolicy       = ");
            sb.append(inhibitAnyPolicy_);
            log_.debug(tid, sb.toString(), null);
          }
        }

        /* [RFC-3280, 6.1.3(b)(5)] PolicyConstraints */
        if (!handleExtension(PolicyConstraints.oid, cert, extensions, tid)) {
          result = new ValidationResultImpl(ValidationResult.INVALID, null,
              null, chainingMode, toCertChain(chain, tid));
          result.setIndex(chainIndex);
          result.setFailedReason(ValidationResult.EXTENSIONS);
          result.addRevocationInfos(revocationInfos);
          return result;
        }

        /* [RFC-3280, 6.1.3(b)(6)] inhibitAnyPolicy */
        if (!handleExtension(InhibitAnyPolicy.oid, cert, extensions, tid)) {
          result = new ValidationResultImpl(ValidationResult.INVALID, null,
              null, chainingMode, toCertChain(chain, tid));
          result.setIndex(chainIndex);
          result.setFailedReason(ValidationResult.EXTENSIONS);
          result.addRevocationInfos(revocationInfos);
          return result;
        }
      } else {
        extensions.remove(PolicyMappings.oid.getID());
        extensions.remove(PolicyConstraints.oid.getID());
        extensions.remove(InhibitAnyPolicy.oid.getID());
      }

      if (profile_.getNameConstraintsProcessing()) {
        /* [RFC-3280, 6.1.3(b)(1)] Name Constraints */
        if (!handleExtension(NameConstraints.oid, cert, extensions, tid)) {
          result = new ValidationResultImpl(ValidationResult.INVALID, null,
              null, chainingMode, toCertChain(chain, tid));
          result.setIndex(chainIndex);
          result.setFailedReason(ValidationResult.EXTENSIONS);
          result.addRevocationInfos(revocationInfos);
          return result;
        }
      } else {
        extensions.remove(NameConstraints.oid.getID());
      }

      log_.debug(tid, "maxPathLength = " + maxPathLength_, null);

      if (!selfIssued) {
        /*
         * [RFC-3280, 6.1.3(a)(1)(ii), (3)]
         * 
         * If max_path_length is 0, return invalid result.
         */
        if (maxPathLength_-- <= 0) {
          log_.debug(tid, "Path length constraint violation: ",
              null);
          result = new ValidationResultImpl(ValidationResult.INVALID, null,
              null, chainingMode, toCertChain(chain, tid));
          result.setIndex(chainIndex);
          result.setFailedReason(ValidationResult.EXTENSIONS);
          result.addRevocationInfos(revocationInfos);
          return result;
        }
        log_.debug(tid,
            "maxPathLength decremented (new value is " + maxPathLength_
                + ")", null);
      }

      /*
       * [RFC-3280, 6.1.4(i)] Basic Constraints
       */
      if (!handleExtension(BasicConstraints.oid, cert, extensions, tid)) {
        result = new ValidationResultImpl(ValidationResult.INVALID, null, null,
            chainingMode, toCertChain(chain, tid));
        result.setIndex(chainIndex);
        result.setFailedReason(ValidationResult.EXTENSIONS);
        result.addRevocationInfos(revocationInfos);
        return result;
      }

      /*
       * 6.1.4(k) Key Usage
       */
      if (!handleExtension(KeyUsage.oid, cert, extensions, tid)) {
        result = new ValidationResultImpl(ValidationResult.INVALID, null, null,
            chainingMode, toCertChain(chain, tid));
        result.setIndex(chainIndex);
        result.setFailedReason(ValidationResult.EXTENSIONS);
        result.addRevocationInfos(revocationInfos);
        return result;
      }

      // Remaining OIDs come from a set, so each is handled once; an unknown critical one is
      // expected to make ExtensionHandler fail.
      Iterator extIter = extensions.iterator();
      while (extIter.hasNext()) {
        /*
         * We finally handle the remaining extensions. Note: extIter is an
         * iterator over a set created from the OID sets of the certificate.
         * Thus it has no double entries.
         */
        next = (String) extIter.next();

        log_.debug(tid, "Processing "
            + ObjectID.getObjectID(next).getName() + " extension", null);

        if (!ExtensionHandler.handleExtension(next, this, cert, tid)) {

          result = new ValidationResultImpl(ValidationResult.INVALID, null,
              null, chainingMode, toCertChain(chain, tid));
          result.setIndex(chainIndex);
          result.setFailedReason(ValidationResult.EXTENSIONS);
          result.addRevocationInfos(revocationInfos);

          return result;
        }
      }
    }

    log_.debug(tid, " -------------------- WRAP UP --------------------",
        null);

    if (profile_.getPolicyProcessing()) {

      /*
       * [RFC-3280, 6.1.5(a)] Before wrapping up, and if cert is not
       * self-issued, decrement require_explicit_policy by 1. Do NOT remove.
       */
      if (!selfIssued) {
        // Let self-issued certs not decrement the values.
        requireExplicitPolicy_ = dec(requireExplicitPolicy_);
        log_.debug(tid,
            "requireExplicitPolicy (final value) = "
                + requireExplicitPolicy_, null);
      }

      /*
       * [RFC-3280, 6.1.5(b)] PolicyConstraints
       */
      if (!handleExtension(PolicyConstraints.oid, cert, extensions, tid)) {
        result = new ValidationResultImpl(ValidationResult.INVALID, null, null,
            chainingMode, toCertChain(chain, tid));
        result.setIndex(chainIndex);
        result.setFailedReason(ValidationResult.EXTENSIONS);
        result.addRevocationInfos(revocationInfos);
        return result;
      }

      Set initialPolicySet = profile_.getInitialPolicySet();
      // An empty initial policy set means no intersection is done and the tree is kept as it
      // stands.
      if (policyTree_ != null && !initialPolicySet.isEmpty()) {
        log_
            .debug(tid,
                "Calculating intesection of the valid policy tree and the user initial policy set",
                null);
        if (log_.isDebugEnabled()) {
          log_.debug(tid,
              "User initial policy set(): " + initialPolicySet, null);
        }

        List anyPolicyChildren = policyTree_.getAnyPolicyChildren();
        Set validPolicySet = new HashSet();
        Iterator childIter = anyPolicyChildren.iterator();
        while (childIter.hasNext()) {
          PolicyNodeImpl next = (PolicyNodeImpl) childIter.next();
          String validPolicy = next.getValidPolicy();
          validPolicySet.add(validPolicy);
          // anyPolicy
          if (!validPolicy.equals(PolicyNodeImpl.X509_ANY_POLICY_)
              && !initialPolicySet.contains(validPolicy)) {

            PolicyNodeImpl parent = next.getParent();
            // A child without a parent wipes the whole tree; the break also stops iterating a list
            // that would no longer match the tree.
            if (parent == null) {
              policyTree_ = null;
              break;
            }

            parent.removeChild(next);
          }
        }

        List nodes = policyTree_.getNodes(lastIndex);
        Iterator nodeIter = nodes.iterator();
        while (nodeIter.hasNext()) {
          PolicyNodeImpl node = (PolicyNodeImpl) nodeIter.next();
          String validPolicy = node.getValidPolicy();
          // Only the first anyPolicy node at the deepest level is expanded; its qualifiers are
          // copied before the node is removed, and only initial policies not already present as
          // children of anyPolicy are added.
          if (validPolicy.equals(PolicyNodeImpl.X509_ANY_POLICY_)) {
            PolicyNodeImpl parent = node.getParent();
            boolean critical = node.isCritical();
            Set policyQualifiers = new HashSet(node.getPolicyQualifiers());
            Iterator policyIter = initialPolicySet.iterator();
            while (policyIter.hasNext()) {
              String initialPolicy = (String) policyIter.next();
              if (!validPolicySet.contains(initialPolicy)) {
                // A node with an initial policy must be added
                parent.addChild(initialPolicy, policyQualifiers, critical);
              }
            }
            parent.removeChild(node);
            break;
          }
        }

        // now prune the tree
        policyTree_ = policyTree_.pruneTree(lastIndex - 1);
        if (log_.isDebugEnabled()) {
          log_.debug(tid,
              "Policy tree intersected with initial user policy set:"
                  + Constants.LINE_SEPARATOR + policyTree_, null);
        }
      }

      /*
       * Condition to be checked: if explicitPolicy variable == 0 then policy
       * tree must be non null.
       */
      if ((requireExplicitPolicy_ == 0) && (policyTree_ == null)) {
        log_.info(tid, "No explicit policy", null);
        result = new ValidationResultImpl(ValidationResult.INVALID, null, null,
            chainingMode, toCertChain(chain, tid));
        result.setIndex(chainIndex);
        result.setFailedReason(ValidationResult.EXTENSIONS);
        result.addRevocationInfos(revocationInfos);
        return result;
      }
      if (policyTree_ != null) {
        policyTree_.makeImmutable(); // set the root node immutable to allow
        // retrieval
      }
    } else {
      extensions.remove(PolicyConstraints.oid.getID());
      extensions.remove(PolicyMappings.oid.getID());
      extensions.remove(InhibitAnyPolicy.oid.getID());
    }

    /*
     * final wrap-up: process rest of the extensions.
     */
    Iterator extIter = extensions.iterator();

    while (extIter.hasNext()) {
      String next = (String) extIter.next();
      log_.debug(tid, "Processing "
          + ObjectID.getObjectID(next).getName() + " extension", null);

      if (!ExtensionHandler.handleExtension(next, this, cert, tid)) {
        result = new ValidationResultImpl(ValidationResult.INVALID, null, null,
            chainingMode, toCertChain(chain, tid));
        result.setFailedReason(ValidationResult.EXTENSIONS);
        result.setIndex(chainIndex);
        result.addRevocationInfos(revocationInfos);
        return result;
      }
    }
    // we have arrived at the end of the path.
    result = new ValidationResultImpl(ValidationResult.VALID, workingKey,
        policyTree_, chainingMode_, toCertChain(chain, tid));

    result.addRevocationInfos(revocationInfos);
    return result;
  }

  /**
   * Checks the signature on the subject.
   * 
   * @param subject
   *          The subject.
   * @param issuer
   *          The corresponding issuer.
   * @param workingKey
   *          The current working key; if not null, it is used instead of the
   *          key of the issuer certificate.
   * @param tid
   *          Id of the transaction in which the signature is checked.
   * @return true when signature is valid.
   */
  protected static boolean checkSignature(CertInfo subject, CertIssuer issuer,
      PublicKey workingKey, TransactionId tid) {
    switch (issuer.getStatus()) {
    case -1:
      // issuer is already known to be invalid
      return false;

    case 2:
      // issuer is already known to be valid
      return true;

    default:

      try {
        X509Certificate subjectCert = subject.getCertificate(tid);
        X509Certificate issuerCert = issuer.getCertificate(tid);
        log_.debug(tid, "Checking key id", null);
        // check key identifiers
        try {
          AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) subjectCert
              .getExtension(AuthorityKeyIdentifier.oid);

          // Key identifiers only block chaining when the subject names one; then the issuer must
          // carry a SubjectKeyIdentifier with the same bytes.
          if (aki != null) {
            byte[] akiBytes = aki.getKeyIdentifier();
            // authority key identifier present -> must check
            if (akiBytes != null) {
              SubjectKeyIdentifier ski = (SubjectKeyIdentifier) issuerCert
                  .getExtension(SubjectKeyIdentifier.oid);

              if ((ski == null) || (!Arrays.equals(akiBytes, ski.get()))) {
                issuer.setStatus(-1);
                log_
                    .debug(tid, "Cert chaining invalid, key identifiers don't match",
                        null);
                return false;
              }
            }
          }
          // check the signature
          try {
            PublicKey pk = issuerCert.getPublicKey();
            // A non-null working key wins over the issuer certificate's own key.
            if (workingKey != null) {
              pk = workingKey;
            }
            subjectCert.verify(pk);

            log_.debug(tid, "Signature successfully verified", null);
            issuer.setStatus(2);
            return true;
          } catch (Exception e) {
            log_.debug(tid, "Signature verification failed", e);
            // mark issuer as invalid for later use.
            issuer.setStatus(-1);
            return false;
          }
        } catch (X509ExtensionInitException e) {
          log_.info(tid, "CertIssuer: exception parsing extensions", e);
          return false;
        }
      } catch (CertInfoStoreException e) {
        log_.error(tid, "Can't get certificate", e);
        return false;
      }
    }
  }

  /**
   * Check validity of a certificate against a given date.
   * 
   * @param cert
   *          The certificate to check.
   * @param date
   *          The date.
   * @param tid
   *          Id of transaction in which the check is made.
   * @return 0 if the certificate was valid at this date, -1 if it was expired
   *         and +1 if it is not yet valid.
   * @throws ValidationException
   */
  protected int checkValidity(X509Certificate cert, Date date,
      TransactionId tid) throws ValidationException {
    try {
      log_.debug(tid, "Checking certificate validity at " + date, null);
      cert.checkValidity(date);
      return 0;
    } catch (CertificateNotYetValidException e) {
      log_.debug(tid, "Certificate not yet valid ", null);
      return 1;
    } catch (CertificateExpiredException e) {
      log_.debug(tid, "Certificate expired", null);
      return -1;
    }
  }

  /**
   * Get date at which the specfied cert was issued. This method assumes that
   * the given cert is indeed a chain element and thus the notBefore field of
   * its certificate is correctly set.
   * 
   * @param cert
   *          The certificate from whom the issuing date is retrieved.
   * @param tid
   *          Id of the current transaction.
   * @return The date at which the given certificate was issued.
   */
  protected Date getIssuingDate(X509Certificate cert, TransactionId tid) {
    log_.debug(tid, "Getting issuing date for cert " + cert.getSubjectDN(),
        null);
    return cert.getNotBefore();
  }

  /**
   * Try to handle an extension with the given OID.
   * 
   * @param objectID
   *          The ObjectID of the extension to be handled.It must not be
   *          <code>null</code>.
   * @param cert
   *          The certificate whose extensions is to be handled. It must not be
   *          <code>null</code>.
   * @param extensionSet
   *          The extension set from which the extension should be removed after
   *          having been processed. It must not be <code>null</code>.
   * @param tid
   *          Id of transaction in which the extension is handled.
   * @return true if either the extension could be successfully handled or was
   *         not critical and thus has been ignored, false otherwise.
   * @throws ValidationException
   *           If an error occurs during handling of the extension.
   */
  protected boolean handleExtension(ObjectID objectID, X509Certificate cert,
      Set extensionSet, TransactionId tid) throws ValidationException {
    String oid = objectID.getID();
    boolean result = ExtensionHandler.handleExtension(oid, this, cert, tid);
    extensionSet.remove(oid);
    return result;
  }

  // ------------------------------------------------------------ GETTERS AND SETTERS
  /**
   * Determines if the last certificate in the certificate path is currently
   * being processed by this <code>ValidationStatus</code>. returns true if
   * the last certificate of the chain is currently processed, false otherwise.
   * 
   * @return true if the last certificate of the chain is currently processed,
   *         false otherwise.
   */
  public boolean isLastCertificate() {
    // certificateIndex_ starts at 0 and is raised before each certificate is processed, so it
    // reaches chain size - 1 at the end entity.
    if (certificateIndex_ == chain_.size() - 1) {
      return true;
    }
    return false;
  }

  /**
   * Method to retrieve the value of the max_path_length state variable. @return
   * max_path_length the current value of max_path_length.
   */
  public int getMaxPathLength() {
    return maxPathLength_;
  }

  /**
   * Method to set the max_path_length variable.
   * 
   * @param maxPathLength
   *          the value for max_path_length.
   */
  public void setMaxPathLength(int maxPathLength) {
    maxPathLength_ = maxPathLength;
  }

  /**
   * Method to retrieve the valid policy tree. @return the root node of the
   * resulting valid policy tree.
   */
  public PolicyNodeImpl getPolicyTree() {
    return policyTree_;
  }

  /** Method to clear policyTree. */
  public void clearPolicyTree() {
    policyTree_ = null;
  }

  /**
   * Method to retrieve the current value of the require_explict_policy state
   * variable. @return a non-negative integer.
   */
  public int getRequireExplicitPolicy() {
    return requireExplicitPolicy_;
  }

  /**
   * Method to set the value of the require_explict_policy state variable.
   * 
   * @param explicit
   *          new value of require_explict_policy.
   */
  public void setRequireExplicitPolicy(int explicit) {
    requireExplicitPolicy_ = explicit;
  }

  /**
   * Method to retrieve the index of the certificate currently being processed
   * by this ValidationStatus within the current certificate path. @return an
   * non-negative integer in the range [0, certpath.length-1].
   */
  public int getCertificateIndex() {
    return certificateIndex_;
  }

  /**
   * Method to retrieve the value of the inhibit_policy_mapping state variable. @return
   * a non-negative integer.
   */
  public int getInhibitPolicyMapping() {
    return inhibitPolicyMapping_;
  }

  /**
   * Method to set the inhibit_policy_mapping state variable.
   * 
   * @param inhibit
   *          new value of inhibit_policy_mapping
   */
  public void setInhibitPolicyMapping(int inhibit) {
    inhibitPolicyMapping_ = inhibit;
  }

  /**
   * Method to retrieve the value of the inhibit_any_policy state variable. @return
   * a non-negative integer.
   */
  public int getInhibitAnyPolicy() {
    return inhibitAnyPolicy_;
  }

  /**
   * Method to set the inhibit_any_policy state variable.
   * 
   * @param inhibit
   *          new value of inhibit_any_policy
   */
  public void setInhibitAnyPolicy(int inhibit) {
    inhibitAnyPolicy_ = inhibit;
  }

  /**
   * Method to retrieve the permitted subtrees.
   * 
   * @return the set of permitted subtrees.
   */
  public PermittedSubtrees getPermittedSubtrees() {
    return permittedSubtrees_;
  }

  /**
   * Method to set the permitted subtrees.
   * 
   * @param permittedSubtrees
   *          the new permitted subtrees.
   */
  public void setPermtittedSubtrees(PermittedSubtrees permittedSubtrees) {
    permittedSubtrees_ = permittedSubtrees;
  }

  /**
   * Method to retrieve the excluded subtrees.
   * 
   * @return the set of excluded subtrees.
   */
  public ExcludedSubtrees getExcludedSubtrees() {
    return excludedSubtrees_;
  }

  /**
   * Method to set the excluded subtrees.
   * 
   * @param excludedSubtrees
   *          the new excluded subtrees.
   */
  public void setExcludedSubtrees(ExcludedSubtrees excludedSubtrees) {
    excludedSubtrees_ = excludedSubtrees;
  }

}
