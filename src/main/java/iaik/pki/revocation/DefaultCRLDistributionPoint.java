/*
 * Holds the values for one CRL distribution point: a reason value, a URI and an optional issuer
 * name in RFC 2253 form. The constructor stores them exactly as passed, without checks.
 */
package iaik.pki.revocation;

/**
 * A simple DefaultCRLDistributionPoint holds all information needed to access
 * one CRL distribution point.
 */
public class DefaultCRLDistributionPoint implements CRLDistributionPoint {
	
	/**
	 * Returned unchanged by getReasonCodes; no range check is applied.
	 */
	protected int reasonCode_;
	
	protected String uri_;
	
	protected String issuer_;

	/**
	 * The default CRL distribution point.
	 */
	public DefaultCRLDistributionPoint(int reasonCode, String uri, 
			String rfc2253Name) {
		this.reasonCode_ = reasonCode;
		this.uri_ = uri;
		// May be null, which getIssuerName reports as the issuer name not being set.
		this.issuer_ = rfc2253Name;
	}
	
    /**
     * Returns the stored reason codes in the cdp.
     */
	public int getReasonCodes() {
		return reasonCode_;
	}
	
	/**
	 * @return the implemented type, here 'crl'
	 */
	public String getType(){
		// Always the constant type "crl", whatever the URI holds.
		return "crl";
	}
	
	/**
	 * Returns the stored uri.
	 * @return the URI String
	 */
	public String getUri(){
		return uri_;
	}
	
    /**
     * Returns the (optional) issuer name stored 
     * in the crlIssuer field of the distribution point.
     * <p>
     * This functionality may not be implemented by an extension of this CDP.
     * @return the crlIssuer contained in the distribution point extension
     * as RFC2253 String, or null if not set.
     */
    public String getIssuerName() {
    	return issuer_;
    }

}
