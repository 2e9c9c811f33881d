package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLDistPointsSyntax;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is an internal class that determines the certificate status using
 * Certificate Revocation Lists (CRLs).
 */
public class CRLCertificateStatusChecker
  extends AbstractCertificateStatusChecker
  implements CertificateStatusChecker {

  /**
   * The reason mask for CRL distribution points covering all reasons.
   */
  final protected static int ALL_REASONS_ = 511;

  /**
   * Marker for a distribution point that carries no reason flags, so it covers every revocation
   * reason. It is used as a reason flag value and as a map key, and it is never ORed into the
   * coverage mask.
   */
  final protected static int reasonCodeUnspecified_ = -1;

  /**
   * @{inheritDoc}
   */
  public RevocationStatus getCertificateStatus(
    X509Certificate certificate,
    X509Certificate issuerCertificate,
    PublicKey issuerPublicKey,
    Date concernedDate,
    String chainingMode,
    SupplementalRevocationSources supplRevocationSources,
    RevocationTrustProfile trustProfile,
    RevocationProfile profile,
    TransactionId transactionId
  )
    throws X509ExtensionException, StatusCheckingException {
    log_.debug(transactionId, "Entering CRLCertificateStatusChecker.", null);

    if (config_ == null) {
      throw new StatusCheckingException("Status checking not yet configured",
          null, getClass().getName() + ":1");
    }

    if (trustProfile == null) {
      throw new NullPointerException("Trust profile mustn't be null");
    }

    if (certificate == null) {
      throw new NullPointerException(
          "Argument \"certificate\" must not be null.");
    }

    if (concernedDate == null) {
      throw new NullPointerException(
          "Argument \"concernedDate\" must not be null.");
    }

    if (profile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }

    CertificateStatus certificateStatus = null;

    try {
      certificate.checkValidity(concernedDate);
    } catch (Exception e) {
      log_.error(transactionId, "provided certificate not valid at "
          + concernedDate, e);
      throw new StatusCheckingException(
          "Certificate must be valid", e, getClass().getName() + ":2");
    }

    // build the revocation reason code hash map
    Map reasonCodeToDistributionPointTable =
      createReasonCodeToDistributionPointMap(certificate, issuerCertificate,
          concernedDate, transactionId);

    Integer reasonCodeUnspecifiedInteger = new Integer(reasonCodeUnspecified_);

    int allReasons = 0;

    // supplemental revocation sources
    Hashtable supplementalCRLRevocationSources = null;
    boolean useSupplementalDataOnly = false;
    if (supplRevocationSources != null) {
      useSupplementalDataOnly =
          supplRevocationSources.useSupplementalRevocationSourcesOnly();
      supplementalCRLRevocationSources =
          supplRevocationSources.getCrlRevocationSources();

      if (useSupplementalDataOnly) {
        if (supplementalCRLRevocationSources == null
            || (supplementalCRLRevocationSources != null && supplementalCRLRevocationSources
                .isEmpty()))
          throw new StatusCheckingException(
              "Should use supplemental revocation sources only, but no supplemental CRL revocation sources available",
              null, getClass().getName() + ":6");
      }

      /**
       * If the revocation source table is empty, no (normal) certificate
       * specific CRL distribution point extension is included, but there's a
       * supplemental revocation source, use a dummy CRL distribution point.
       */
      if (reasonCodeToDistributionPointTable.isEmpty()
          && supplementalCRLRevocationSources != null
          && !supplementalCRLRevocationSources.isEmpty()) {
        // no CRLDP extension included, but supplemental revocation source(s)
        // available
        MyCRLDistributionPointExtension supplementalCRLDP =
          new MyCRLDistributionPointExtension("pki:dummy", null,
                                               reasonCodeUnspecified_,
                                               transactionId);
        // With no distribution point from the certificate or the configuration, the dummy entry
        // goes under the "all reasons" key. That routes the check through the single-point branch
        // below, where loadFromStore can look up the supplemental source by issuer name and reason
        // flags.
        reasonCodeToDistributionPointTable.put(reasonCodeUnspecifiedInteger,
                                                supplementalCRLDP);
      }
    }

    /**
     * The following code will be executed if --- there's no information in the
     * red. table about which distribution point to use for which revoc. reason
     * --> check one (the first) available CRL distribution point --- there's an
     * info in the red. table saying that for all revoc. reasons use the same CR
     * dp
     */
    Set reasonCodes = reasonCodeToDistributionPointTable.keySet();

    // Any entry under the "all reasons" key takes priority: only that one point is checked, and
    // all per-reason entries in the map are ignored.
    MyCRLDistributionPointExtension currentDistributionPoint =
      (MyCRLDistributionPointExtension) reasonCodeToDistributionPointTable
          .get(reasonCodeUnspecifiedInteger);

    // Single-point path. Any store or trust failure yields Unknown rather than an exception. The
    // per-reason path below throws on store errors instead.
    if (currentDistributionPoint != null) {

      // revocation source is CRL
      RevocationSource rs = null;

      try {
        rs =
            loadFromStore(currentDistributionPoint, concernedDate,
                certificate, issuerCertificate, supplementalCRLRevocationSources,
                useSupplementalDataOnly, profile, transactionId);
      } catch (RevocationStoreException e) {
        log_.warn(transactionId, "Can't get revocation info " +
                currentDistributionPoint, e);
        certificateStatus =
            new Unknown(concernedDate, "ServiceUnavailable");
      }

      if (rs==null) {
        log_.warn(transactionId, "Cannot get CRL from "
                  + currentDistributionPoint, null);
        certificateStatus =
          new Unknown(concernedDate, "ServiceUnavailable");
      }
      else {
      if (!rs.getType().equals("crl")) {
        log_.error(transactionId, "Internal error, got wrong revocation "
            + "source type", null);
        throw new StatusCheckingException(
            "Internal error, got wrong revocation source type", null,
            getClass().getName() + ":3");
      }

      CRLRevocationSource crlRS = (CRLRevocationSource) rs;

      // The CRL issuer must be trusted before the CRL content is used. An untrusted CRL gives
      // Unknown "Unspecified", never Valid.
      TrustResult trustResult =
          isTrustedCrl(crlRS,
              currentDistributionPoint, certificate, trustProfile,
              concernedDate, chainingMode,
              supplRevocationSources, transactionId);

      if (trustResult.isCertificateTrusted()) {
        certificateStatus =
            getCertificateStatus(certificate, crlRS.getCRL(), concernedDate,
                transactionId);
        certificateStatus.addRevocationInfos(trustResult
            .getRevocationInfoList());
        certificateStatus.addRevocationInfo(RevocationFactory
            .getInstance(transactionId).createRevocationInfo(
                certificate, rs));
        } else {
        log_.warn(transactionId, "CRL not trusted thus setting "
            + "revocation status to unknown", null);
        certificateStatus =
            new Unknown(concernedDate, "Unspecified");
        certificateStatus.addRevocationInfos(trustResult
            .getRevocationInfoList());
        certificateStatus.addRevocationInfo(RevocationFactory
            .getInstance(transactionId).createRevocationInfo(
                certificate, rs));
        }
      }
      return certificateStatus;
    } else {
      /**
       * Run through the hash table checking all associated distribution points.
       * Take action depending on the reason code.
       */
      reasonCodes = reasonCodeToDistributionPointTable.keySet();
      Iterator reasonCodesIterator = reasonCodes.iterator();
      CertificateStatus unknownCertificateStatus = null;
      CertificateStatus singleCertificateStatus = null;
      List tempRevocationSources = new ArrayList();
      List tempRevocationInfos = new ArrayList();

      while (reasonCodesIterator.hasNext()) {
        Integer currentReasonCode =
          (Integer) reasonCodesIterator.next();

        // Keep track about whether for all possible reasons a distr. point
        // is given.
        allReasons |= currentReasonCode.intValue();

        currentDistributionPoint =
          (MyCRLDistributionPointExtension) reasonCodeToDistributionPointTable
              .get(currentReasonCode);

        // revocation source is CRL
        RevocationSource rs = null;

        // In this path a store exception aborts the whole check instead of degrading to Unknown.
        try {
          rs =
              loadFromStore(currentDistributionPoint,
                  concernedDate, certificate, issuerCertificate,
                  supplementalCRLRevocationSources, useSupplementalDataOnly,
                  profile, transactionId);
        } catch (RevocationStoreException e) {
          throw new StatusCheckingException("Can't get revocation info", e,
              getClass().getName() + ":4");
        }

        if (rs==null) {
          log_.warn(transactionId, "Cannot get CRL from "
                    + currentDistributionPoint, null);
          certificateStatus =
            new Unknown(concernedDate, "ServiceUnavailable");
        }
        else {
        if (!rs.getType().equals("crl")) {
          log_.error(transactionId, "Internal error, got wrong revocation "
              + "source type", null);
          throw new StatusCheckingException(
              "Internal error, got wrong revocation source type", null,
              getClass().getName() + ":5");
        }

        CRLRevocationSource crlRS = (CRLRevocationSource) rs;

          TrustResult trustResult =
              isTrustedCrl(crlRS,
                  currentDistributionPoint, certificate, trustProfile,
                  concernedDate, chainingMode,
                  supplRevocationSources, transactionId);

          // Revocation infos are collected from every CRL that was evaluated, trusted or not, so
          // the final status can report all of them.
          tempRevocationInfos.addAll(trustResult.getRevocationInfoList());

        if (trustResult.isCertificateTrusted()) {
          // for all trusted locations
          tempRevocationSources.add(rs);

            singleCertificateStatus =
              getCertificateStatus(certificate, crlRS.getCRL(),
                  concernedDate, transactionId);

            String statusCode =
              singleCertificateStatus.getStatusCode();

            // A revoked ("Invalid") result from any trusted CRL is final. Remaining points are not
            // consulted, and the infos gathered so far are attached.
            if (statusCode.equals("Invalid")) {
              certificateStatus = singleCertificateStatus;
              // we won't find that the own cert is valid, so add all
              // revocation info
            certificateStatus
                .addRevocationInfos(tempRevocationInfos);
            certificateStatus.addRevocationInfo(RevocationFactory
                .getInstance(transactionId)
                .createRevocationInfo(certificate, tempRevocationSources));
            return certificateStatus;
            }

            // Only the most recent Unknown is remembered. An on-hold result is also stored in
            // certificateStatus so that a later Unknown cannot displace it.
            if (statusCode.equals("Unknown")) {
              unknownCertificateStatus = singleCertificateStatus;

              // On hold certificate wins of all other statuses
              if (((Unknown) unknownCertificateStatus).getUnknownReason()
                  .equals("CertificateOnHold"))
                certificateStatus = singleCertificateStatus;

            }
          } else {
            // As in the single-point path, an untrusted CRL gives Unknown "Unspecified", so the
            // reasons it covers cannot count as checked.
            log_.warn(transactionId, "CRL not trusted, thus ignoring",
                null);
            certificateStatus = new Unknown(concernedDate, "Unspecified");
          }
        }
      }

      // When the points together do not cover all nine reason bits, the result is Unknown
      // "Unspecified". This replaces any Valid or Unknown found above, including on-hold.
      if (allReasons != ALL_REASONS_) {
        log_.warn(transactionId, "Distribution points not for all revocation"
                  + " reasons configured", null);
        certificateStatus =
            new Unknown(concernedDate, "Unspecified");
      } else if (certificateStatus == null) {
        // all revocation reasons are covered: if an unknown status was
        // found, take this, else the certificate is valid
        if (unknownCertificateStatus == null)
          certificateStatus = new Valid(concernedDate);
        else
          certificateStatus = unknownCertificateStatus;
      }
      // Infos and the trusted sources are attached to whichever status was chosen, including the
      // coverage-failure Unknown.
      certificateStatus.addRevocationInfos(tempRevocationInfos);
      certificateStatus.addRevocationInfo(RevocationFactory
          .getInstance(transactionId).createRevocationInfo(certificate,
              tempRevocationSources));
      return certificateStatus;
    }
  }

  /**
   * Get Crl from crl source store
   *
   * @return RevocationSource the CRL revocation source, or null if none could
   * be obtained.
   */
  protected RevocationSource loadFromStore(
    MyCRLDistributionPointExtension distributionPoint,
    Date concernedDate,
    X509Certificate certificate,
    X509Certificate issuer,
    Hashtable supplementalStatusInformation,
    boolean useSupplementalDataOnly,
    RevocationProfile profile,
    TransactionId transactionId
  )
    throws StatusCheckingException, RevocationStoreException {

    // Returns null rather than throwing when the point, its URL or the required supplemental
    // mapping is missing. Callers treat null as "service unavailable".
    if (distributionPoint != null) {
      String url = distributionPoint.getUrl();
      if (url == null) {
        log_.warn(transactionId, "Distribution point " + distributionPoint
                     + " does not contain a URL", null);
        return null;
      }

      // The maximum CRL age is looked up per URL, so different distribution points may accept CRLs
      // of different freshness.
      long age = profile.getMaxRevocationAge(url);

      // find supplemental CRL revocation source:
      CRLRevocationSource supplementalRevocationSource = null;
      if (supplementalStatusInformation != null) {
        // When the point names no CRL issuer, the certificate issuer is used. This assumes a
        // direct CRL when building the supplemental lookup key.
        String crlIssuer = distributionPoint.getIssuerRFC2253Name();
        if (crlIssuer == null) {
          try {
            crlIssuer =
                ((Name) certificate.getIssuerDN()).getRFC2253String();
          } catch (RFC2253NameParserException e) {
            log_.debug(transactionId, "No mapping to supplemental CRL revocation source"
                + " possible.", e);
            if (useSupplementalDataOnly) { // no other chance than aborting
              return null;
            }
          }
        }

        // The key is the RFC 2253 issuer string followed by the decimal reason flags. For example,
        // "CN=CA" with flags -1 gives "CN=CA-1". Supplemental sources must be registered under the
        // same form.
        String supplementalCRLKey =
          crlIssuer + distributionPoint.getReasonFlags();

        supplementalRevocationSource =
            (CRLRevocationSource) supplementalStatusInformation
                .get(supplementalCRLKey);
        if (supplementalRevocationSource != null) {
          // The supplemental source is given the point's URL, so the revocation info reports it
          // under that URI. For the dummy point this is "pki:dummy".
          supplementalRevocationSource.setUri(distributionPoint.getUrl());

          if (log_.isDebugEnabled())
            if (!distributionPoint.getUrl().equals("pki:dummy"))
              log_.debug(transactionId, "Found supplemental revocation source "
                  + "for distribution point \"" + distributionPoint.getUrl()
                  + "\".", null);
            else
              log_.debug(transactionId, "Found supplemental revocation source.", null);
        } else if (useSupplementalDataOnly) {
          log_.debug(transactionId, "No mapping to supplemental CRL revocation source"
              + " possible.", null);
          return null;
        }
      }

      // The supplemental source, if any, is passed to the store along with the URL. With
      // useSupplementalDataOnly set, the store is asked to rely on it alone.
      RevocationSource rs =
          revocationSourceStore_.getRevocationSource(url,
              "crl", concernedDate, age, certificate,
              supplementalRevocationSource, useSupplementalDataOnly,
              null, transactionId);

      if (rs==null) {
        log_.warn(transactionId, "Got null result form revocation source"
                  + " store", null);
        return null;
      }
      // The store is asked for type "crl". Any other type is treated as an internal error, not as
      // missing data.
      if (rs.getType().equals("crl")) {
        return rs;
      } else {
        throw new StatusCheckingException(
            "Got invalid revocation source type from store", null,
            getClass().getName() + ":10");
      }
    } else {
      log_.warn(transactionId, "Null distribution point", null);
      return null;
    }
  }

  /**
   * Add the CRL distribution point extension to the map as necessary.
   *
   * @param dp The CRL distribution point.
   * @param map The hash table.
   */
  protected void addToReasonCodeMap(
    MyCRLDistributionPointExtension dp,
    Hashtable map
  ) {
    Integer currentReasonCode;
    int reasonFlags = dp.getReasonFlags();

    // A point without reason flags is stored once under the "all reasons" key. The first such
    // point is kept and later ones are skipped.
    if (reasonFlags == reasonCodeUnspecified_) {
      currentReasonCode = new Integer(reasonCodeUnspecified_);
      if (!map.containsKey(currentReasonCode)) {
        map.put(currentReasonCode, dp);
      }
    } else {
      // There is an established order, so check for each possible state.
      if ((reasonFlags & 1) != 0) {
        currentReasonCode =
          new Integer(1);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 2) != 0) {
        currentReasonCode =
          new Integer(2);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 4) != 0) {
        currentReasonCode =
          new Integer(4);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 8) != 0) {
        currentReasonCode =
          new Integer(8);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 0x10) != 0) {
        currentReasonCode =
          new Integer(16);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 0x20) != 0) {
        currentReasonCode =
          new Integer(32);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 0x40) != 0) {
        currentReasonCode =
          new Integer(64);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 0x80) != 0) {
        currentReasonCode =
          new Integer(128);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }

      if ((reasonFlags & 0x100) != 0) {
        currentReasonCode =
          new Integer(256);
        if (!map.containsKey(currentReasonCode)) {
          map.put(currentReasonCode, dp);
        }
      }
    }
  }

  /**
   * Creates a map containing additional revocation reason information. An
   * entry contains the revocation reason code as key and the appropriate
   * distribution points as values.
   *
   * @param certificate The certificate to process.
   * @param issuer certificate of the issuer
   * @param date The date to use for alternative distribution points.
   * @param tid ID of the current transaction
   * @return Map The map containing the additional information. An empty map if
   * no distribution points were found.
   *
   */
  protected Map createReasonCodeToDistributionPointMap(
    X509Certificate certificate,
    X509Certificate issuer,
    Date date,
    TransactionId tid
  )
    throws X509ExtensionInitException, StatusCheckingException {

    if (certificate == null) {
      throw new NullPointerException(
          "Argument \"certificate\" must not be null.");
    }

    // Configured alternative points fully replace the certificate's own CRL distribution points
    // extension; the two sources are never mixed.
    Set alternativeDistributionPoints =
        config_.getAlternativeDistributionPoints(certificate, issuer,
            date);

    // A null result from the configuration is treated like "no alternatives", so the certificate
    // extension is used.
    if (alternativeDistributionPoints == null) {
      alternativeDistributionPoints = Collections.EMPTY_SET;
    }

    // so these will be at most one in most cases
    Hashtable reasonCodeToDistributionPointTable = new Hashtable(1);
    if (alternativeDistributionPoints.isEmpty()) {
      CRLDistributionPoints crlDistributionPoints =
          (CRLDistributionPoints) certificate
              .getExtension(CRLDistributionPoints.oid);
      iaik.asn1.structures.DistributionPoint distributionPoint = null;
      if (crlDistributionPoints != null) {
        Enumeration enumeratedDistributionPoints =
            ((CRLDistPointsSyntax) crlDistributionPoints)
                .getDistributionPoints();
        while (enumeratedDistributionPoints.hasMoreElements()) {
          distributionPoint =
              (iaik.asn1.structures.DistributionPoint) enumeratedDistributionPoints
                  .nextElement();
          try {
            MyCRLDistributionPointExtension dp =
                new MyCRLDistributionPointExtension(
                    distributionPoint, tid);
            // Keyed by the full reason flags. A later point with identical flags replaces an
            // earlier one, since Hashtable.put overwrites.
            reasonCodeToDistributionPointTable.put(new Integer(dp
                .getReasonFlags()), dp);
          } catch (StatusCheckingException stx) {
            log_.error(tid, "Can handle this crl distribution point",
                      stx);
          }
        }
      }
    } else {
      // use alternative distribution points
      Iterator iter = alternativeDistributionPoints.iterator();
      while (iter.hasNext()) {
        DistributionPoint dp = (DistributionPoint) iter.next();

        // Only CRL-type alternative points are used. Points of other types and points without a
        // URI are skipped.
        if (dp.getType().equals("crl")) {
          CRLDistributionPoint crlp = (CRLDistributionPoint) dp;
          String urlString = crlp.getUri();
          if (urlString == null) {
            log_.warn(tid, "alternative distribution point url for certificate "
                      + certificate + " is null, thus ignoring", null);
            continue;
          }

          int reasonCodes = crlp.getReasonCodes();
          MyCRLDistributionPointExtension ext =
            new MyCRLDistributionPointExtension(urlString,
                                                 crlp.getIssuerName(),
                                                 reasonCodes,
                                                 tid);

          // As with the extension, alternatives are keyed by their reason codes. Duplicates
          // overwrite, and the last one wins.
          reasonCodeToDistributionPointTable.put(new Integer(reasonCodes), ext);
          log_.debug(tid, "Using new alternative distribution point " + ext, null);
        }
      }
    }
    return reasonCodeToDistributionPointTable;
  }

  /**
   * Investigates the status of the certificate. This method looks if the
   * certificate's serial number is included in the CRL.
   *
   * @param certificate The certificate.
   * @param crl The used CRL.
   * @param concernedDate Date for which the certificate status is needed.
   * @param tid ID of the current transaction
   * @return CertificateStatus The status the certificate had on the concerned
   * date, taken from the CRL.
   */
  protected CertificateStatus getCertificateStatus(
    X509Certificate certificate,
    X509CRL crl,
    Date concernedDate,
    TransactionId tid
  ) {
    CertificateStatus certificateStatus = null;
    try {
      RevokedCertificate revokedCertificateEntry =
        crl.containsCertificate(certificate);

      if (revokedCertificateEntry != null) {
        // certificate is on CRL
        log_.debug(tid, "certificate on crl", null);

        ReasonCode revocationReason =
            (ReasonCode) revokedCertificateEntry
                .getExtension(ReasonCode.oid);

        Date revocationDate =
            revokedCertificateEntry.getRevocationDate();

        // A revocation dated after the concerned date does not affect the result; the certificate
        // counts as Valid then. The reason code is looked up only for the log message.
        if (revocationDate.after(concernedDate)) {
          // certificate was at concernedDate not on crl, check reason
          String reason ="no reason code included";
          if (revocationReason != null) {
            int reasonCode = revocationReason.getReasonCode();
            // Reason codes outside the bounds of RevocationStatusRevoked.ALL_ARRAY are reported as
            // text rather than indexed, which avoids an ArrayIndexOutOfBoundsException.
            if (reasonCode >= 0
                && reasonCode < RevocationStatusRevoked.ALL_ARRAY.length) {
              reason = RevocationStatusRevoked.ALL_ARRAY[reasonCode];
            } else {
              reason = "unexpected reason code " + reasonCode;
            }
          }
          log_.info(tid, "certificate revoked at " + revocationDate +
              " (reason: " + reason + "), but valid at " + concernedDate,
              null);
          certificateStatus = new Valid(concernedDate);
        } else {
          // revocation date before time of verification: Certificate with
          // this serial number is CERTAINLY on CRL.
          if (revocationReason == null) {
            // No reason code extension
            certificateStatus =
              new Revoked(concernedDate, 0,
                          revocationDate);
          } else {
            int reasonCode = revocationReason.getReasonCode();
            log_.debug(tid, "certificate revoked, reason code " +
                reasonCode, null);

            // 6: certificateHold, 8: removeFromCRL
            if (reasonCode == 6) {
              certificateStatus =
                  new Unknown(concernedDate,
                      "CertificateOnHold");
            } else if (reasonCode == 8) {
              // As the certificate is included in a CRL at revocationDate
              // and the certificate status will never reenter the CRL, the
              // certificate status is unclear.
              log_.error(tid, "got unexpected removeFromCRL reason code, "
                  + "setting status to unknown", null);
              certificateStatus =
                new Unknown(concernedDate, "ServiceError");
            } else {
              certificateStatus =
                new Revoked(concernedDate, reasonCode, revocationDate);
            }
          }
        }
      } else {
        // certificate for concernedCertificateDate not on crl.
        log_.debug(tid, "certificate not on crl", null);
        certificateStatus = new Valid(concernedDate);
      }
    } catch (X509ExtensionInitException ex) {
      log_.error(tid, "Failed investigating the CRL.", ex);
      // An unreadable extension on the entry gives Unknown "ServiceError" instead of propagating
      // the exception.
      certificateStatus =
        new Unknown(concernedDate, "ServiceError");
    }
    return certificateStatus;
  }

  /**
   * Checks, whether a CRL is trustworthy for the given certificate for
   * revocation checking. This method verifies whether the CRL is trusted to
   * check for the certificate status or not. The CRL itself is not checked for
   * correct revocation information.
   *
   * @param crlSource The source of the used crl.
   * @param crlDistributionPoint The CRL distributionPoint the CRL came from.
   * @param certificate The certificate.
   * @param trustProfile The trust data for verification.
   * @param concernedDate The date for which the verification is concerned.
   * @param chainingMode. If set to "pkix" and a crl download time was
   * present, this date is used to check if the CRL is trustworthy.
   * If set to "chain" the crl this update date is used. If no such date
   * is present, the concerned date is used to check CRL issuer
   * trustworthiness.
   * @param supplementalStatusInformation supplemental revocation sources set
   * by the caller
   * @param tid ID of the current transaction
   * @return a trust result indicating whether the CRL is trusted.
   * @throws StatusCheckingException Thrown in case of an error.
   */
  protected TrustResult isTrustedCrl(
    CRLRevocationSource crlSource,
    MyCRLDistributionPointExtension crlDistributionPoint,
    X509Certificate certificate,
    RevocationTrustProfile trustProfile,
    Date concernedDate,
    String chainingMode,
    SupplementalRevocationSources supplementalStatusInformation,
    TransactionId tid
  )
    throws StatusCheckingException {

    X509CRL crl = crlSource.getCRL();
    Name crlIssuer = (Name) crl.getIssuerDN();
    Name certificateIssuer = (Name) certificate.getIssuerDN();

    Date date = null;
    String dateType = "download time";
    // The chaining mode decides which date is used to judge CRL issuer trust: "pkix" uses the
    // download time, "chain" uses thisUpdate. Any other value throws. A null chainingMode would
    // throw NullPointerException here.
    if (chainingMode.equals("pkix")) {
      date = crlSource.getDownloadTime();
    } else if (chainingMode.equals("chain")) {
      dateType = "thisUpdate";
      date = crl.getThisUpdate();
    } else {
      String errorMSG = "Chaining mode" + chainingMode +
           "not supported.";
      log_.error(tid, errorMSG, null);
      throw new StatusCheckingException(errorMSG,
                                        null, getClass().getName() + ":11");
    }

    // Falls back to the concerned date when the source has no download time or the CRL has no
    // thisUpdate.
    if (date == null) {
      // No date available use original date
      date = concernedDate;
      log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", but no CRL "
                     + dateType + " available. Using original date (" + date +
                    ") for checking CRL issuer trust.", null);
    } else {
      log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", using CRL "
                     + dateType + " (" + date +
                    ") for checking CRL issuer trust.", null);

    }

    // Version 1 CRLs skip the indirect-CRL checks and go straight to issuer validation.
    if (crl.getVersion() == 1) {
      // version 1 CRL, do not perform additional checks
      log_.info(tid, "Version 1 CRL, do not perform checks", null);
      return validate(trustProfile, date, crlSource,
                          supplementalStatusInformation, tid);
    }

    try {
      String crlIssuerNormalized = crlIssuer.getRFC2253String();
      String certificateIssuerNormalized = certificateIssuer.getRFC2253String();

      // If issuer and crl issuer DNs do not match, CRL is an indirect CRL
      // if CRL is indirect, the IssuingDistributionPoint extension must be
      // present
      if (!crlIssuerNormalized.equals(certificateIssuerNormalized)) {
        IssuingDistributionPoint issuingDistributionPoint =
            (IssuingDistributionPoint) crl
                .getExtension(IssuingDistributionPoint.oid);
        if (issuingDistributionPoint != null) {
          // check if issuing distribution point extension contains indirect CRL
          // flag
          if (!issuingDistributionPoint.getIndirectCRL()) {
            log_.warn(tid,
                           "CRL should be marked as indirect CRL, thus rejecting", null);
            return new TrustResultImpl(false, null);
          }

          /**
           * Check only the following if it's not an alternative distribution
           * point. i) If crl and cert.issuer DNs do not match, cdp issuer field
           * must be set. ii) If no cdp issuer field present -> invalid.
           */
          if (crlDistributionPoint.getIsAlternativeDistributionPoint()) {
            log_.debug(tid, "Alternative distribution point, thus not checking"
                           + " requirements for indirect CRLs", null);
          } else {
            // check if crl distribution point extension contains crl issuer
            // field
            String distributionPointCRLIssuerNameRFC2253 =
                crlDistributionPoint.getIssuerRFC2253Name();

            if (distributionPointCRLIssuerNameRFC2253 == null) {
              log_.warn(tid, "Indirect CRLs must have the crlIssuer set", null);
              return new TrustResultImpl(false, null);
            }

            // check if crl distribution point issuer field matches crl issuer
            // field
            if (!distributionPointCRLIssuerNameRFC2253
                .equals(crlIssuerNormalized)) {
              log_.warn(tid, "CRL issuer DN and distributionpoint issuer DN "
                  + "don't match", null);
              return new TrustResultImpl(false, null);
            }
          }
        } else {
          // A missing IssuingDistributionPoint on an indirect CRL is only logged. The CRL still
          // proceeds to issuer validation.
          log_.warn(tid, "CRL is an indirect CRL, but \"issuingDistributionPoint\""
              + " extension not present", null);
        }
      }
    } catch (RFC2253NameParserException ex) {
      log_.error(tid, "Error checking CRL.", ex);
      throw new StatusCheckingException("CRL error", ex,
          getClass().getName() + ":8");
    } catch (X509ExtensionInitException ex) {
      log_.error(tid, "Error checking CRL.", ex);
      throw new StatusCheckingException("CRL error", ex,
          getClass().getName() + ":9");
    }

    return validate(trustProfile, date, crlSource, supplementalStatusInformation, tid);
  }

  /**
   * Validates an X509CRL.
   *
   * @param trustProfile The trust data to check the CRL.
   * @param concernedDate The date at which the CRL issuer must be trusted.
   * @param crlSource The source of the CRL.
   * @param supplRevocationSources Supplemental revocation sources, or null
   * @param tid ID of the current transaction
   * @return A trust result indicating whether the CRL issuer is trusted; if
   * false, then the CRL cannot be trusted.
   */
  protected TrustResult validate(RevocationTrustProfile trustProfile, Date concernedDate,
    CRLRevocationSource crlSource, SupplementalRevocationSources supplRevocationSources,
    TransactionId tid
  )
    throws StatusCheckingException {
    if (crlSource == null) {
      throw new NullPointerException("crlSource must not be null");
    }
    X509CRL crl = crlSource.getCRL();
    X509Certificate issuer = crlSource.getIssuer();

    if (crl == null)
      throw new StatusCheckingException("Crl not yet read", null,
          getClass().getName() + ":12");

    // An issuer already cached on the source skips signature verification and candidate search;
    // only trust is rechecked.
    if (issuer != null) {
      // issuer is already known
      return trustProfile.isIssuerTrustedToIssueCRL(issuer, concernedDate, supplRevocationSources, tid);
    }

    // The issuer of the CRL must be retrieved.
    boolean trusted = false;
    AuthorityKeyIdentifier aki = null;
    try {
      aki =
          (AuthorityKeyIdentifier) crl
              .getExtension(AuthorityKeyIdentifier.oid);
    } catch (X509ExtensionInitException e) {
      log_.info(tid, "Can't get authority key identifier", e);
    }

    // Candidates are chosen by CRL issuer name and, when present, the authority key identifier.
    // Without the identifier, all name matches are tried.
    X509Certificate[] issuers =
        trustProfile.getIssuerCertificate((Name) crl.getIssuerDN(),
            aki, concernedDate, tid);

    log_.debug(tid, "Found " + issuers.length + " crl issuer candidate(s)", null);

    /**
     * Checking formal validity of crl signature: Try all issuer certificate
     * candidates; take the first that verifies the signature.
     */
    boolean trustChecked = false;
    trusted = false;
    TrustResult result = null;
    PublicKey pk=null;
    int issuerCount = issuers.length;
    for (int i =0; i < issuerCount; i++) {
      result = new TrustResultImpl(false, null);
      pk = null;
      trusted = false;
      issuer = issuers[i];
      log_.debug(tid, "Checking issuer candidate number " + (i+1) + ": "
          + issuer.getSubjectDN() + ", " + issuer.getSerialNumber(), null);
      try {
        pk = issuer.getPublicKey();

        // Check whether the key includes the domain parameters.
        if (!checkParams(pk)) {
          log_.debug(tid, "Domain parameters are not included, performing trust check first", null);
          // In this case, we need to establish trust in the issuer, as we
          // need its public key.
          result =
              trustProfile.isIssuerTrustedToIssueCRL(issuer,
                  concernedDate, supplRevocationSources, tid);
          // Marks that trust was already decided for this candidate. A successful signature check
          // then accepts it without asking the trust profile again.
          trustChecked = true;
          if (result == null) {
            // invalid result.
            log_.warn(tid, "Unexpected null result from trust profile", null);
            pk = null;
          }
          else if (result.isCertificateTrusted()) {
            trusted = true;
            pk = result.getPublicKey(); // key with domain parameters
          }
          else {
            pk = null;
          }
        }
        else {
          trustChecked = false;
        }

        if (pk != null) {
          try {
            crl.verify(pk);
          } catch (SignatureException e) {
            //check next issuer
            issuer = null;
            trusted = false;
            log_.debug(tid, "Signature invalid", e);
          }
          if (issuer != null) {
            // The trust check ran before verification. Trust was positive because pk is only
            // non-null then, so the candidate is accepted.
            if (trustChecked) {
              // the public key should inlcude the domain parameters in this
              // case.
              crlSource.setIssuer(issuer);
              break;
            }

            // If trust profile returns a null result, then the result is
            // indeterminate. If this is the last item to process, then
            // set the result to the issuer found here, otherwise continue
            // processing.
            result =
                trustProfile.isIssuerTrustedToIssueCRL(issuer,
                    concernedDate, supplRevocationSources, tid);
            if (result == null) {
              log_.warn(tid, "Unexpected null result from trust profile", null);
              // On the last candidate, a verified signature with an indeterminate or negative
              // trust result still records the issuer. The returned result is then untrusted.
              if (i == (issuerCount - 1)) {
                crlSource.setIssuer(issuer);
                break;
              }
            } else if (result.isCertificateTrusted()) {
              crlSource.setIssuer(issuer);
              trusted = true;
              break;
            } else if (i == (issuerCount - 1)) {
              crlSource.setIssuer(issuer);
              break;
            }
          }
        }
      } catch (Exception e) {
        trusted = false;
        log_.warn(tid, "Cannot verify signature", e);
      }

      // Reached only for candidates that were not accepted; an accepted candidate leaves the loop
      // before this point.
      log_.debug(tid, "Issuer candidate number " + (i+1) + " (" +
          issuers[i].getSubjectDN() +
          ", " + issuers[i].getSerialNumber() + ") " +
          "not accepted as CRL issuer.",
                     null);
    } // end for

    // With no candidates, or when the last candidate failed verification, the result is untrusted.
    // Revocation infos from the last trust check are kept.
    if (issuer == null) {
      log_.warn(tid, "CRL issuer certificate not found", null);
      TrustResultImpl tmpResult = new TrustResultImpl(false, null);
      if (result != null)
        tmpResult.setRevocationInfoList(result.getRevocationInfoList());
      return tmpResult;
    }

    // The key returned may be the trust profile's key with domain parameters rather than the raw
    // certificate key.
    TrustResultImpl tmpResult = new TrustResultImpl(trusted, pk);
    if (result != null)
      tmpResult.setRevocationInfoList(result.getRevocationInfoList());
    return tmpResult;
  }
}
