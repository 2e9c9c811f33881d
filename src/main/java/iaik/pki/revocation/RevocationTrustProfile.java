/*
 * Decides whether the signer of a CRL or OCSP response may be trusted for the certificate being
 * checked, and finds the candidate issuers of a CRL. ValidatorImpl creates one
 * (RevocationTrustProfileImpl) per certificate it checks.
 */
package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.util.Date;

/**
 * Trust decisions on CRL issuers and OCSP responders.
 */
public interface RevocationTrustProfile {

  /**
   * Decides whether a certificate may issue the CRL.
   *
   * @param crlIssuer the certificate of the CRL issuer
   * @param date the validation date
   * @param supplementalStatusInformation user CRLs and OCSP responses, or null
   * @param tid the transaction id for logging
   * @return the trust result
   */
  public TrustResult isIssuerTrustedToIssueCRL(X509Certificate crlIssuer, Date date,
      SupplementalRevocationSources supplementalStatusInformation, TransactionId tid);

  /**
   * Decides whether a certificate may sign OCSP responses.
   *
   * @param ocspResponder the certificate of the OCSP responder
   * @param date the validation date
   * @param supplementalStatusInformation user CRLs and OCSP responses, or null
   * @param tid the transaction id for logging
   * @return the trust result
   */
  public TrustResult isIssuerTrustedOCSPResponder(X509Certificate ocspResponder, Date date,
      SupplementalRevocationSources supplementalStatusInformation, TransactionId tid);

  /**
   * Returns the candidate certificates of a CRL or OCSP response issuer.
   *
   * @param issuerDN the name of the issuer
   * @param authorityKeyId the authority key identifier of the CRL, or null
   * @param issuingDate the date the CRL or response was issued
   * @param tid the transaction id for logging
   * @return the candidate certificates
   */
  public X509Certificate[] getIssuerCertificate(Name issuerDN,
      AuthorityKeyIdentifier authorityKeyId, Date issuingDate, TransactionId tid);
}
