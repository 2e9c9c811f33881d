/*
 * Validates one certification path (RFC 5280, section 6.1). A validator keeps the state of one
 * run and is configured once, so ValidationFactory hands out a fresh one for every chain.
 * ValidatorImpl implements it.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.CertificateStatusChecker;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.revocation.SupplementalRevocationSources;

import java.util.Date;
import java.util.List;

/**
 * Validates certification paths.
 */
public interface Validator {

  /**
   * Validates a chain.
   *
   * @param chain the chain: iaik.pki.store.certinfo.CertInfo objects (CertIssuers), the target
   *          at index 0 and the trust anchor last; the anchor is trusted without a check
   * @param sigDate the validation date; must not be null
   * @param pkiModule the module used to validate CRL signers and OCSP responders (a
   *          iaik.pki.PKIModuleImpl)
   * @param rProfile the revocation profile, may be null if revocation is not checked
   * @param supplementalRevocationSources user CRLs and OCSP responses, or null
   * @param tid the transaction id for logging
   * @return the result, a {@link ValidationResultValid}
   * @throws PKIException on an internal error, such as a failed status check
   */
  public ValidationResult validateChain(List chain, Date sigDate, PKIModule pkiModule,
      RevocationProfile rProfile, SupplementalRevocationSources supplementalRevocationSources,
      TransactionId tid) throws PKIException;

  /**
   * Sets the checker of the revocation status.
   *
   * @param statusChecker the checker; must not be null
   */
  public void setCertificateStatusChecker(CertificateStatusChecker statusChecker);
}
