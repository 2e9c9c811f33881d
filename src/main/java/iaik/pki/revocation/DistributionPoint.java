package iaik.pki.revocation;

/**
 * Represents a distribution point (DistributionPoint extension as defined in
 * RFC3280) specified generally and not regarding the distribution type and reasons.
 * <p>
 * @see CRLDistributionPoint
 * @see iaik.x509.extensions.CRLDistPointsSyntax
 */
public interface DistributionPoint {
	
    /**
     * Type of this distribution point. Mapped to distributed
     * revocation data types by taking the type string.
     * @return the implemented type; must be available and must be in
     * 	{@link RevocationSourceTypes}.
     */
    String getType();
    
    /**
     * Returns the URI of this distribution point.
     * @return the URI String, or null, if it is of a wrong type or format.
     */
    String getUri();
    
}
