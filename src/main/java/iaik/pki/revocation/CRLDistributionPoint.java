package iaik.pki.revocation;

/**
 * Represents a distribution point for CRLs (CRLDistributionPoint extension)
 * <p>
 * DistributionPointType (MUST be set): "crl"
 * URI/URL location String.
 * <p>
 * PLEASE NOTE: Features like RelativeToIssuer or RelativeToCRLIssuer need to be included sensibly
 * when implementing this Interface.
 */
public interface CRLDistributionPoint extends DistributionPoint {
	
	/**
	 * Returns the reason codes.
	 * 
	 * @return the reason codes.
	 */
	public int getReasonCodes();
	
	/**
	 * Returns the (optional) issuer name stored 
     * in the crlIssuer field of the distribution point.
     * <p>
     * This functionality may not be implemented by an extension
     * of the DefaultCRLDistributionPoint.
     * <p>
     * @return the crlIssuer contained in the distribution point
     * extension as RFC2253 String, null if not set.
	 */
	public String getIssuerName();
	
}
