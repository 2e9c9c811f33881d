package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.Date;

/**
 * Interface for all classes, which implement certificate status checking.
 * Tasks of a class implementing this interface could be:
 * <ul>
 * <li>Check a list of sources for currently valid revocation data.</li>
 * <li>Check revocation data and verify revocation status of a given certificate.
 * </li>
 * <li>Return status and revocation data for this certificate (if any) 
 *  i.e. CRLs or OCSP responses. See {@link RevocationStatus}.</li>
 * </ul>
 * <p>
 * Can be configured using the {@link #configure configure} method.
 * <p>
 * Extensions of this interface must NOT store and reuse a Transaction ID provided in any calls!
 */
public interface CertificateStatusChecker {

	
	/**
	 * Meant to set the revocation source store into the created 
	 * CertificateStatusChecker. This method will be called by the factory with
	 * the given revocation store.
	 * 
	 * @param store a RevocationSourceStore
	 */
	public void setRevocationSourceStore(RevocationSourceStore store);
	
    /**
     * Configure the revocation service.
     */
    public void configure(RevocationConfiguration config) throws StatusCheckingException; 
    
    /**
     * Get certificate status for given certificate and corresponding issuer
     * certificate at a given date.
     * @param cert certificate to check status for 
     * @param issuer corresponding issuer certificate
     * @param issuerPublicKey public key of corresponding issuer
     * @param concernedDate date to verify revocation status at
     * @param chainingMode chaining mode to use during status checking. Use
     *        static members of {@link RevocationProfile}.
     * @param supplementalRevocationSources all supplemental information supplied
     *        to help find revocation data.
     * @param tProfile what records to trust
     * @param rProfile the revocation profile to apply
     * @param tid may be null
     * @throws X509ExtensionException 
     * @throws StatusCheckingException 
     * @return e.g. Valid, Invalid or Unknown with specific reason.
     *
     * @see RevocationStatus
     */
    public RevocationStatus getCertificateStatus(
            X509Certificate cert, X509Certificate issuer,
            PublicKey issuerPublicKey, Date concernedDate,
            String chainingMode,
            SupplementalRevocationSources supplementalRevocationSources,
            RevocationTrustProfile tProfile,
            RevocationProfile rProfile,
            TransactionId tid)
        throws X509ExtensionException, StatusCheckingException;
}
