/*
 * Determines a certificate's revocation status at a given date by asking OCSP responders and
 * checking that each response comes from a trusted responder. The public getCertificateStatus
 * method checks its arguments and the certificate's validity, then calls loadFromStore.
 * loadFromStore collects responder URLs from configured alternative distribution points or the
 * certificate's AuthorityInfoAccess extension, and can also use a supplemental OCSP source. It
 * builds one request with a nonce and fetches a response per URL through revocationSourceStore_.
 * isTrustedOCSP validates each response; trusted ones are mapped by the protected
 * getCertificateStatus overload, and the results are merged. config_ must be set before any call.
 */
package iaik.pki.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.InfoAccess;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.ocsp.NoCheck;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class OCSPCertificateStatusChecker
  extends AbstractCertificateStatusChecker
  implements CertificateStatusChecker {

  /**
   * Builds the CertID from the hash algorithm name, the certificate's issuer DN, the issuer
   * certificate's public key and the certificate's serial number. A null algorithm raises
   * NullPointerException, an unknown one raises StatusCheckingException, and any failure while
   * building is wrapped. loadFromStore uses the inner value of the result as the lookup key for
   * supplemental sources.
   */
  protected ReqCert createReqCert(X509Certificate certificate,
      X509Certificate issuerCertificate,
      String hashAlgorithm
  )
  throws StatusCheckingException {
    if (hashAlgorithm == null) {
      throw new NullPointerException("OCSP hash algorithm must not be null");
    }
    AlgorithmID aid = AlgorithmID.getAlgorithmID(hashAlgorithm);
    if (aid == null) {
      throw new StatusCheckingException(
          "Cannot get an algorithm id for hash algorithm: " + hashAlgorithm,
          null,
          getClass().getName() + ":0" // module error code
      );
    }
    try {
      CertID certID = new CertID(
          aid,
          (Name) certificate.getIssuerDN(),
          issuerCertificate.getPublicKey(),
          certificate.getSerialNumber()
      );

      return new ReqCert(0, certID);
    }
    catch (Exception e) {
      throw new StatusCheckingException("Error creating ocsp request",
          e, getClass().getName() + ":1");
    }
  }

  /**
   * Maps the three OCSP status choices, in order good, revoked and unknown, to Valid, Revoked and
   * Unknown results. Any other code, or a response with no single response for reqCert, yields
   * Unknown "Unknown", so the method never returns null.
   */
  protected CertificateStatus getCertificateStatus(ReqCert reqCert, BasicOCSPResponse response, Date concernedDate, TransactionId tid) {
    CertificateStatus result = null;
    try {
      SingleResponse singleResp = response.getSingleResponse(reqCert);
      CertStatus status = singleResp.getCertStatus();
      int statusCode = status.getCertStatus();
      switch (statusCode) {
        case 0:
          result = new Valid(concernedDate);
          break;
        case 1:
        {
          RevokedInfo revokedInfo = status.getRevokedInfo();
          Date revocationTime = revokedInfo.getRevocationTime();
          ReasonCode revocationReason = revokedInfo.getRevocationReason();
          // after() is strict, so a revocation time equal to concernedDate counts as revoked. Only
          // a revocation strictly later than the reference time leaves the certificate good at
          // that time.
          if (revocationTime.after(concernedDate)) {
            // used reference time is before revocation time, assume valid
            String reason = "no reason code included";
            if (revocationReason != null) {
              int reasonCode = revocationReason.getReasonCode();
              // The reason code is used as an index into ALL_ARRAY only after a bounds check, so
              // an out-of-range code becomes message text rather than throwing. For example, a
              // negative code gives "unexpected reason code -1".
              if ((reasonCode >= 0) && (reasonCode < RevocationStatusRevoked.ALL_ARRAY.length)) {
                reason = RevocationStatusRevoked.ALL_ARRAY[reasonCode];
              }
              else {
                reason = "unexpected reason code " + reasonCode;
              }
            }
            log_.info(tid, "Certificate revoked at " + revocationTime + " (reason: "
                + reason + "), but valid at " + concernedDate, null);
            result = new Valid(concernedDate);
            break;
          }

          // A revoked entry without a reason extension is still reported as Revoked, using reason
          // code 0, and the missing reason is logged as an error.
          if (revocationReason != null) {
            result = new Revoked(
                concernedDate,
                revocationReason.getReasonCode(),
                revocationTime
            );
          }
          else {
            result = new Revoked(concernedDate, 0, revocationTime);
            log_.error(tid, "Got invalid revocation information for " + reqCert + "!", null);
          }
          break;
        }
        case 2:
        {
          // The unknown-info text is kept only when it is one of the names in
          // RevocationStatusUnknown.ALL; any other text becomes "Unspecified".
          String reason = status.getUnknownInfo().toString();
          if (!RevocationStatusUnknown.ALL.contains(reason)) {
            reason = "Unspecified";
          }
          result = new Unknown(
              concernedDate,
              reason
          );
          break;
        }
        default: {
          log_.error(tid, "Got invalid ocsp satus code : " + status.getCertStatus()
              + " for:" + reqCert, null);
          result = new Unknown(concernedDate, "Unknown");
          break;
        }
      }
    } catch (OCSPException e) {
      log_.error(tid, "Cannot extract single response from ocsp response", e);
      result = new Unknown(concernedDate, "Unknown");
    }

    return result;
  }

  /**
   * Checks run in this order: configuration first, then null arguments, then the certificate's
   * validity window at concernedDate. A failure in the last step is logged and thrown as
   * StatusCheckingException. certificateIssuer and chainingMode are passed on unchecked.
   */
  public RevocationStatus getCertificateStatus(X509Certificate certificate,
      X509Certificate certificateIssuer, PublicKey issuerPublicKey, Date concernedDate,
      String chainingMode, SupplementalRevocationSources supplementalRevocationSources,
      RevocationTrustProfile trustProfile, RevocationProfile rProfile, TransactionId tid
  )
  throws X509ExtensionException, StatusCheckingException {
    log_.debug(tid, "Entering OCSPCertificateStatusChecker.", null);
    if (config_ == null) {
      throw new StatusCheckingException(
        "Status checking not yet configured",
        null,
        getClass().getName() + ":10"
      );
    }

    if (trustProfile == null) {
      throw new NullPointerException("Trust profile mustn't be null");
    }
    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    if (concernedDate == null) {
      throw new NullPointerException("Argument \"concernedDate\" must not be null.");
    }
    if (rProfile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }

    CertificateStatus certificateStatus = null;

    try {
      certificate.checkValidity(concernedDate);
    }
    catch (Exception e) {
      log_.error(tid, "provided certificate not valid at " + concernedDate, e);
      throw new StatusCheckingException("Certificate must be valid", e, getClass().getName() + ":11");
    }

    // Failures from the store are turned into Unknown "ServiceUnavailable" instead of being
    // thrown. A StatusCheckingException raised inside loadFromStore still reaches the caller.
    try {
      certificateStatus = loadFromStore(concernedDate, chainingMode, certificate,
        certificateIssuer, supplementalRevocationSources, trustProfile, rProfile, tid
      );
    }
    catch (RevocationStoreException e) {
      log_.info(tid, "Can't get OCSP revocation info ", e);
      certificateStatus = new Unknown(
          concernedDate,
          "ServiceUnavailable"
      );
    }

    return certificateStatus;
  }

  /**
   * Returns, in this order of precedence: the first trusted status whose code is "Invalid", which
   * is returned at once; otherwise the kept trusted status; otherwise the last unknown status
   * recorded. Supplemental-only mode never falls back to network responders, and it fails when no
   * supplemental OCSP table is available.
   */
  protected CertificateStatus loadFromStore(Date concernedDate,
      String chainingMode, X509Certificate certificate,
      X509Certificate issuer,
      SupplementalRevocationSources supplementalRevocationSources,
      RevocationTrustProfile trustProfile, RevocationProfile profile,
      TransactionId tid)
  throws StatusCheckingException, RevocationStoreException, X509ExtensionInitException {
    ReqCert reqCert = null;
    Hashtable supplementalOCSPRevocationSources = null;
    boolean useSupplementalDataOnly = false;
    if (supplementalRevocationSources != null) {
      useSupplementalDataOnly = supplementalRevocationSources.useSupplementalRevocationSourcesOnly();
      supplementalOCSPRevocationSources =
          supplementalRevocationSources.getOcspRevocationSources();
    }

    OCSPRevocationSource supplementalRevocationSource = null;
    // A null or empty supplemental OCSP table is tolerated unless supplemental-only mode is
    // requested, in which case it throws.
    if (supplementalOCSPRevocationSources == null) {
      if (useSupplementalDataOnly) {
        throw new StatusCheckingException("Should use supplemental revocation sources" +
            " only, but no supplemental OCSP revocation sources available",
            null, ":6");

      }
    }
    else if (supplementalOCSPRevocationSources.isEmpty()) {
      if (useSupplementalDataOnly) {
        throw new StatusCheckingException("Should use supplemental revocation sources" +
            " only, but no supplemental OCSP revocation sources available",
            null,
            ":7");
      }
    }
    else {
      // The ReqCert is built here only when there are supplemental sources to look up. In
      // supplemental-only mode every path that reaches the request loop therefore has a non-null
      // reqCert, because the other paths throw or return first.
      reqCert =
          createReqCert(certificate, issuer, profile.getOCSPRequestHashAlgorithm());

      supplementalRevocationSource =
          (OCSPRevocationSource) supplementalOCSPRevocationSources.get(reqCert.getReqCert());

      if (supplementalRevocationSource != null) {
        log_.debug(tid, "Found supplemental revocation source.", null);
      }

      if (supplementalRevocationSource == null) {
        if (useSupplementalDataOnly) {
          log_.warn(tid, "Should use supplemental revocation data only, but cannot get OCSP response from supplemental" +
              " revocation data", null);
          return new Unknown(concernedDate, "NoServiceConfigured");
        }
      }
    }

    RevocationSource rs = null;

    // In supplemental-only mode a single "pki:dummy" entry makes the loop below run exactly once,
    // and no responder URLs are looked up.
    Vector ocspURLs = new Vector(1);
    if (useSupplementalDataOnly) {
      ocspURLs.add("pki:dummy");
    }

    CertificateStatus certificateStatus = null;
    // This is the default result when no trusted response is found. Inside the loop it is replaced
    // by "ServiceUnavailable" when a fetch fails, or by "Unspecified" when a response is
    // untrusted.
    CertificateStatus unknownCertificateStatus = new Unknown(
        concernedDate,
        "NoServiceConfigured"
    );

    if (! useSupplementalDataOnly) {
      // Configured alternative distribution points take precedence: the AIA extension is read only
      // when this set is null or empty. If the set holds only non-"ocsp" entries, no URL is
      // collected and AIA is not consulted.
      Set alternativeDistributionPoints = config_.getAlternativeDistributionPoints(
        certificate,
        issuer,
        concernedDate
      );
      if (alternativeDistributionPoints == null) {
        alternativeDistributionPoints = Collections.EMPTY_SET;
      }
      if (! alternativeDistributionPoints.isEmpty()) {
        String url = null;
        DistributionPoint dp = null;
        Iterator iter = alternativeDistributionPoints.iterator();
        while (iter.hasNext()) {
          dp = (DistributionPoint) iter.next();
          if ("ocsp".equals(dp.getType())) {
            url = dp.getUri();
            ocspURLs.add(url);
            log_.debug(tid, "Found alternative OCSP url: " + url, null);
          }
        }
      }
      else {
        // Only access descriptions with the OCSP access method and a URI location are used, in the
        // extension's order. Other location types are skipped silently.
        AuthorityInfoAccess aia =
            (AuthorityInfoAccess) certificate.getExtension(AuthorityInfoAccess.oid);
        if (aia != null) {
          AccessDescription ad = null;
          GeneralName gn = null;
          Enumeration e = ((InfoAccess) aia).getAccessDescriptions();
          while (e.hasMoreElements()) {
            ad = (AccessDescription) e.nextElement();
            if (ad.getAccessMethod().equals(ObjectID.ocsp)) {
              gn = ad.getAccessLocation();
              if (gn.getType() == GeneralName.uniformResourceIdentifier) {
                ocspURLs.add((String) gn.getName());
                log_.debug(tid, "Found OCSP URL:" + gn.getName(), null);
              }
            }
          }
        }
      }

      // When no URL was found but a matching supplemental source exists, the placeholder keeps
      // that source in use.
      if (ocspURLs.isEmpty() && (supplementalRevocationSource != null)) {
        ocspURLs.add("pki:dummy");
      }
    }

    int responderCount = 0;
    if (ocspURLs.size() != 0) {
      Request request = null;
      OCSPRequest ocspRequest = null;
      Vector ocspRequests = new Vector();
      SecureRandom r = null;
      boolean sentNonce = false;
      byte[] nonce = new byte[16];

      // A single request with a 16-byte random nonce is built and reused for every URL. If adding
      // the nonce fails, the request is sent without it and sentNonce stays false, so a missing
      // nonce in the reply is not warned about.
      if (! useSupplementalDataOnly) {
        if (reqCert == null) {
          reqCert = createReqCert(certificate, issuer, profile.getOCSPRequestHashAlgorithm());
        }

        request = new Request(reqCert);
        ocspRequest = new OCSPRequest();
        r = SecRandom.getDefault();
        r.nextBytes(nonce);
        try {
          ocspRequest.setNonce(nonce);
          sentNonce = true; 
        } catch (X509ExtensionException e) {
          log_.warn(tid, "Could not add nonce to OCSP request", e);
        }
        ocspRequest.setRequestList(new Request[] { request });
        ocspRequests.add(ocspRequest);
      }

      boolean isTrustedOCSP = false;

      String url = null;
      // Only the first URL is paired with the supplemental source, whose URI is set to that URL.
      // For later URLs the source is cleared and supplemental-only mode is switched off, so they
      // are fetched normally with their own maximum age from the profile.
      for (Iterator it = ocspURLs.iterator(); it.hasNext();) {
        url = (String) it.next();
        long age = profile.getMaxRevocationAge(url);

        if (responderCount == 0) {
          if (supplementalRevocationSource != null) {
            supplementalRevocationSource.setUri(url);
          }
        }
        else {
          supplementalRevocationSource = null;
          useSupplementalDataOnly = false;
        }

        rs = revocationSourceStore_.getRevocationSource(
          url,
          "ocsp",
          concernedDate,
          age,
          certificate,
          supplementalRevocationSource,
          useSupplementalDataOnly,
          ocspRequests,
          tid
         );

        // A failed fetch only updates the unknown status, and the loop goes on to the next URL.
        if (rs == null) {
          log_.debug(tid, "Cannot get revocation information from \"" + url + "\".", null);
          unknownCertificateStatus = new Unknown(
              concernedDate,
              "ServiceUnavailable"
          );
        }
        else {
          // A non-OCSP source here is treated as an internal error and aborts the whole check.
          if (! rs.getType().equals("ocsp")) {
            String errorMSG = "Internal error, got wrong revocation source type";
            log_.error(tid, errorMSG, null);
            throw new StatusCheckingException(
              errorMSG,
              null,
              getClass().getName() + ":5"
            );
          }

          OCSPRevocationSource ocspRS = (OCSPRevocationSource) rs;

          RevocationInfo revocationInfo =
              RevocationFactory.getInstance(tid).createRevocationInfo(certificate, rs);

          // The trust check must succeed before the response's content is used at all.
          TrustResult trustResult =
              isTrustedOCSP(
                  reqCert,
                  ocspRS,
                  trustProfile,
                  concernedDate,
                  chainingMode,
                  nonce,
                  sentNonce,
                  supplementalRevocationSources,
                  tid
              );

          isTrustedOCSP = trustResult.isCertificateTrusted();

          if (isTrustedOCSP) {
            log_.debug(tid, "OCSP responder is trusted", null);
            CertificateStatus tmpCertificateStatus =
                getCertificateStatus(
                    reqCert,
                    (BasicOCSPResponse) ocspRS.getOCSPResponse().getResponse(),
                    concernedDate,
                    tid);

            String statusCode = tmpCertificateStatus.getStatusCode();

            // exits if status is invalid despite positive trust check
            if (statusCode.equals("Invalid")) {
              tmpCertificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
              tmpCertificateStatus.addRevocationInfo(revocationInfo);
              return tmpCertificateStatus; 
            }

            // The first trusted status is kept, and a later one replaces it only when it is
            // "Valid". For example, if responder A answers Unknown and responder B answers Valid,
            // B's result is returned; if A answers Valid and B answers Unknown, A's result stays.
            if (certificateStatus == null) {
              certificateStatus = tmpCertificateStatus;
              certificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
              certificateStatus.addRevocationInfo(revocationInfo);
            }
            else {
              if (statusCode.equals("Valid")) {
                certificateStatus = tmpCertificateStatus;
                certificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
                certificateStatus.addRevocationInfo(revocationInfo);
              }
            }
          }
          else {
            // An untrusted response overwrites any earlier unknown status and carries the
            // revocation infos gathered by the trust check.
            log_.warn(tid, "OCSP response not trusted thus setting revocation status to unknown", null);
            unknownCertificateStatus = new Unknown(
                concernedDate,
                "Unspecified"
            );
            unknownCertificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
            unknownCertificateStatus.addRevocationInfo(revocationInfo);
          }
        }

        // This only triggers on the first pass, because later passes clear the flag, so
        // supplemental-only mode ends after its single entry.
        if (useSupplementalDataOnly) {
          if (certificateStatus != null) {
            return certificateStatus; 
          }
          else {
            return unknownCertificateStatus;
          }
        }

        // The counter only tells the first URL apart from the rest.
        responderCount++;
      }
    }
    else {
      log_.debug(tid, "Neither supplemental OCSP data nor any OCSP responder URL available.", null);
    }

    if (certificateStatus != null) {
      return certificateStatus; 
    }
    else {
      return unknownCertificateStatus;
    }
  }

  /**
   * Keeps the candidates that the responder ID identifies, in input order. A candidate whose check
   * throws NoSuchAlgorithmException is dropped rather than failing the call, and an empty result
   * is possible.
   */
  protected List checkPossibleIssuers(X509Certificate[] issuers, ResponderID rid) {
    Vector possibleIssuers = new Vector();
    for (int i = 0; i < issuers.length; i++) {
      try {
        if (rid.isResponderIdFor(issuers[i])) {
          possibleIssuers.add(issuers[i]);
        }
      }
      catch (NoSuchAlgorithmException ignore) {
        // omit this certificate
      }
    }
    return possibleIssuers;
  }

  /**
   * Returns the first trusted result among the candidates, otherwise the result for the last
   * candidate checked. An empty list yields an untrusted TrustResultImpl with no revocation infos.
   */
  protected TrustResult checkIssuersTrust(
    List issuers,
    OCSPRevocationSource ocspSource,
    RevocationTrustProfile trustProfile,
    Date concernedDate,
    SupplementalRevocationSources supplementalRevocationSources,
    TransactionId tid
  ) {
    TrustResult trustResult = new TrustResultImpl(false, null);
    Iterator it = issuers.iterator();
    X509Certificate issuer;
    while (it.hasNext()) {
      issuer = (X509Certificate) it.next();
      if (checkNoCheckExtension(issuer, tid)) {
        // The responder's own certificate is not validated, but one that the trust profile trusts
        // as responder (the CA of the checked certificate) must have issued it; else the
        // responder is checked like any other below.
        X509Certificate[] cas = trustProfile.getIssuerCertificate((Name) issuer.getIssuerDN(),
            null, concernedDate, tid);
        // The loop stops at the first candidate CA that both verifies the responder certificate's
        // signature and is trusted as a responder. Errors for a candidate are logged and the next
        // one is tried.
        for (int i = 0; i < cas.length && !trustResult.isCertificateTrusted(); i++) {
          try {
            issuer.checkValidity(concernedDate);
            issuer.verify(cas[i].getPublicKey());
            trustResult = trustProfile.isIssuerTrustedOCSPResponder(cas[i], concernedDate,
                supplementalRevocationSources, tid);
          } catch (Exception e) {
            log_.debug(tid, "OCSP responder certificate not issued by candidate " + (i + 1), e);
          }
        }
        if (trustResult.isCertificateTrusted()) {
          break;
        }
      }
      // When this succeeds, the responder certificate is stored on the source, so a later
      // isTrustedOCSP call on the same source object takes the direct path through getIssuer.
      trustResult = trustProfile.isIssuerTrustedOCSPResponder(
        issuer,
        concernedDate,
        supplementalRevocationSources,
        tid
      );
      if (trustResult.isCertificateTrusted()) {
        ocspSource.setIssuer(issuer);
        break;
      }
    }

    return trustResult;
  }

  /**
   * Returns true only when the extension is present. A null certificate or an extension that
   * cannot be read yields false.
   */
  protected boolean checkNoCheckExtension(X509Certificate issuerCert, TransactionId tid) {
    boolean noCheck = false;

    if (issuerCert != null) {
      // Check issuer for iaik.x509.extensions.ocsp.NoCheck extension
      try {
        V3Extension noCheckExt = issuerCert.getExtension(NoCheck.oid);
        if (noCheckExt != null) {
          log_.info(tid, "\"NoCheck\" extension included in OCSP reponder certificate," +
              " thus does'nt perform trust check", null);
          noCheck = true;
        }
      }
      catch (X509ExtensionInitException e) {
        log_.debug(tid, "Unable to check if \"NoCheck\" extension is included in OCSP responder certificate",
            null);
      }
    }

    return noCheck;
  }

  /**
   * Steps, in order: compare the nonce for non-supplemental sources, choose the date for the trust
   * check from the chaining mode, then judge the responder. The responder is taken from the
   * source's recorded issuer, else from response certificates matching the responder ID, else from
   * the trust profile by responder name.
   */
  protected TrustResult isTrustedOCSP(
    ReqCert reqCert,
    OCSPRevocationSource ocspSource,
    RevocationTrustProfile trustProfile,
    Date concernedDate,
    String chainingMode,
    byte[] nonce,
    boolean sentNonce,
    SupplementalRevocationSources supplementalStatusInformation,
    TransactionId tid
  )
  throws StatusCheckingException {

    if (ocspSource == null) {
      throw new NullPointerException("OCSP Source must not be null");
    }

    ocspSource.getOCSPResponse();
    BasicOCSPResponse ocsp = ocspSource.getBasicResponse();
    if (ocsp == null) {
      throw new NullPointerException("OCSP basic response must not be null");
    }
    log_.debug(tid, "Checking if OCSP responder is trusted", null);

    if (! ocspSource.isSupplemental()) {
      try {
        byte[] respondedNonce = ocsp.getNonce();
        if (respondedNonce != null) {
          // A nonce mismatch or a missing nonce is only logged and never makes the response
          // untrusted.
          if (! CryptoUtils.equalsBlock(nonce, respondedNonce)) {
            log_.warn(tid, "Nonce value received from responder does not match sent nonce value", null);
          }
          else {
            log_.debug(tid, "Nonce check OK", null);
          }
        }
        else if (sentNonce) {
          log_.warn(tid, "Nonce not returned in server response", null);
        }
      } catch (X509ExtensionInitException e) {
        log_.warn(tid, "Could not check nonce values", e);
      }
    }

    X509Certificate issuer = ocspSource.getIssuer();

    Date date = null;

    // "pkix" uses the download time and "chain" uses the response's own dates. Any other mode,
    // including null, throws, since equalsIgnoreCase returns false for null.
    if ("pkix".equalsIgnoreCase(chainingMode)) {
      date = ocspSource.getDownloadTime();
      if (date == null) {
        date = concernedDate;
        log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", but no OCSP download time" +
            " available. Using original date (" + date + ") for checking OCSP issuer trust.", null);
      }
      else {
        log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", using OCSP download time (" + date + ") for checking OCSP issuer trust.", null);
      }
    }
    else if ("chain".equalsIgnoreCase(chainingMode)) {
      date = getOCSPDate(reqCert, ocsp, "\"" + chainingMode + "\"", tid);
    }
    else {
      String errorMSG = "Chaining mode" + chainingMode + "not supported.";
      log_.error(tid, errorMSG, null);
      throw new StatusCheckingException(errorMSG, null, getClass().getName() + ":13");
    }

    // Reached when "chain" mode finds neither a producedAt nor a thisUpdate date.
    if (date == null) {
      date = concernedDate;
      log_.debug(tid, "No date information available from OCSP source, using original date (" +
          concernedDate + ") for checking OCSP issuer trust.", null);
    }

    // A recorded issuer that carries the NoCheck extension is accepted immediately, with no
    // revocation infos attached.
    if (issuer != null) {
      if (checkNoCheckExtension(issuer, tid)) {
        return new TrustResultImpl(true, null);
      }
      else {
        return trustProfile.isIssuerTrustedOCSPResponder(
            issuer,
            date,
            supplementalStatusInformation,
            tid
        );
      }
    }

    ResponderID rid = ocsp.getResponderID();
    X509Certificate[] issuers;

    // Certificates embedded in the response are tried first. The trust profile is searched only
    // when none are embedded or none match the responder ID.
    if (ocsp.containsCertificates()) {
      issuers = ocsp.getCertificates();
      log_.debug(tid, issuers.length + " ocsp issuer candidate(s) included in response", null);
      List ocspIssuers = checkPossibleIssuers(issuers, rid);
      if (ocspIssuers.size() > 0) {
        return checkIssuersTrust(
            ocspIssuers,
            ocspSource,
            trustProfile,
            date,
            supplementalStatusInformation,
            tid
        );
      }
    }

    log_.debug(tid, "Trying to get ocsp issuer certificate from store", null);

    issuers = trustProfile.getIssuerCertificate(rid.getName(), null, date, tid);

    log_.debug(tid, "Found " + issuers.length + " ocsp issuer candidate(s)", null);

    List ocspIssuers = checkPossibleIssuers(issuers, rid);

    return checkIssuersTrust(
        ocspIssuers,
        ocspSource,
        trustProfile,
        date,
        supplementalStatusInformation,
        tid
    );
  }


  /**
   * Returns the producedAt date of the response, or the thisUpdate date of
   * the single response for the given request if producedAt is missing.
   */
  private Date getOCSPDate(ReqCert reqCert, BasicOCSPResponse basicOCSPResponse,
      String chainingModeMsg, TransactionId tid) {
    Date date;
    String dateType;
    date = basicOCSPResponse.getProducedAt();
    dateType = "producedAt";
    if (date == null) {
      // If no single response matches, the exception is ignored and the date stays null, so the
      // caller falls back to concernedDate. In that case the log still names "producedAt".
      try {
        SingleResponse singleResp = basicOCSPResponse.getSingleResponse(reqCert);
        date = singleResp.getThisUpdate();
        dateType = "thisUpdate";
      } catch (OCSPException e) {
        // pass
      }
    }
    log_.debug(tid, "Chaining mode is " + chainingModeMsg + ", using OCSP " +
        dateType + " (" + date + ") for checking OCSP issuer trust.", null);
    
    return date;
  }

}
