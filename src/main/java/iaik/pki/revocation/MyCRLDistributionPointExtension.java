/*
 * Holds one CRL distribution point as a URL, an optional issuer name in RFC 2253 form and reason
 * flags. It is built either from a certificate's distribution point entry or from explicitly given
 * values. Instances act as value keys: equals and hashCode use the URL, flags and issuer but
 * ignore the alternative marker. So a point taken from the certificate and an alternative one with
 * the same values are equal. Both constructors guarantee a non-null URL, which equals and hashCode
 * depend on.
 */
package iaik.pki.revocation;

import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.utils.RFC2253NameParserException;

/**
 * The internal representation of a crl distribution point.
 * <p>
 * URL, reason code and issuer name are all considered in
 * {@link #equals(Object)} and {@link #hashCode()}.
 */
class MyCRLDistributionPointExtension {

    static protected Log log_ = LogFactory.getLog("pki");
    
    /**
     * Constructor setting all needed pieces of information when getting from
     * the extension CrlDistributionPoints. 
     * @param dp the distribution point, must not be null.
     * @param tid may be null
     * @throws StatusCheckingException if the distribution point does not
     * hold a URL
     */
    public MyCRLDistributionPointExtension(iaik.asn1.structures.DistributionPoint dp,
    		TransactionId tid)
    throws StatusCheckingException {
    	if (dp==null) {
    		throw new NullPointerException("Distribution point must not be null");
    	}
    	// The distribution point name is cast to GeneralNames, and only a URL taken from it is
    	// usable. Without one, the entry is refused with StatusCheckingException.
    	this.url_ = CertUtil.getURL
   			( (GeneralNames) dp.getDistributionPointName());
    	if (this.url_ == null) {
    		throw new StatusCheckingException("Can handle only Url distribution points", null,
   					getClass().getName()+":"+13);
    	}
        // The CRL issuer is optional. When it is absent or cannot be converted, the issuer name
        // stays null and the point is still created; a conversion failure is only logged.
        Name n = 
        	CertUtil.getName(dp.getCrlIssuer());
        if (n != null) {
			try {
				this.issuerRFC2253Name_ 
				= n.getRFC2253String();
			} catch (RFC2253NameParserException e) {
				log_.warn(tid, "Cannot convert to RFC2253String", e);
			}
        }
		// Reason flags are copied unchanged from the entry, including values such as -1 or 0 that
		// mean no flags.
		this.reasonCode_ = dp.getReasonFlags();
    }
        
    /**
     * Creates an alternative distribution point from the given values.
     */
    public MyCRLDistributionPointExtension(String url, String issuerRFC2253Name, 
    		int reasonCode, TransactionId tid) {
    	// Unlike the other constructor, a missing URL here throws NullPointerException rather than
    	// StatusCheckingException.
    	if (url == null) {
    		throw new NullPointerException("Url must not be null");
    	}
    	this.url_ = url;
    	this.issuerRFC2253Name_ = issuerRFC2253Name;
    	this.reasonCode_ = reasonCode;
    	// Marks explicitly supplied points. The marker takes no part in equals or hashCode.
    	this.isAlternativeDistributionPoint_ = true;
    }
    
    
    /**
     * Get the common key to identify the entry.
     */
    public String getUrl() {
    	return url_;
    }

    /**
     * Get the issuer of the crl
     */
    public String getIssuerRFC2253Name() {
    	return issuerRFC2253Name_;
    }

    /**
     * Get the reason flags
     */
    public int getReasonFlags() {
    	return reasonCode_;
    }
    
    /**
     * Compares the given Object to this instance by all members.
     * <p>
     * @param o an Object to compare to.
     * @return true, if all attributes are equal.
     */
	public boolean equals(Object o) {
		if (! (o instanceof MyCRLDistributionPointExtension)) {
			return false;
		} else {
			MyCRLDistributionPointExtension t = 
				(MyCRLDistributionPointExtension) o;
			// The URL and flags are compared first. The issuer names must then be either both null
			// or equal strings.
			boolean sameUrlAndFlags = (this.reasonCode_ == t.reasonCode_ &&
				this.url_.equals(t.url_));
			if (!sameUrlAndFlags) return false;
			if (this.issuerRFC2253Name_ == null) {
				return t.issuerRFC2253Name_==null;
			}
			return this.issuerRFC2253Name_.equals(t.issuerRFC2253Name_);
		}
	}

	/**
	 * Calculates a hashcode from the url, the reason code and the issuer name.
	 */
	public int hashCode() {
		// Consistent with equals, because equal objects have equal URL, flags and issuer and so
		// equal sums. Example: the same URL and issuer with flags 2 and 4 give hashes that differ
		// by 2.
		int rv = this.url_.hashCode()+reasonCode_;
		return (this.issuerRFC2253Name_ == null) ? rv 
				: this.issuerRFC2253Name_.hashCode()+rv;
	}
	
	/**
	 * Returns true, if this was created from an explicitly given URL,
	 * or false, if it is taken from the certificate extensions.
	 */
	public boolean getIsAlternativeDistributionPoint() {
		return isAlternativeDistributionPoint_;
	}
	
	/**
	 * String representation of this entry.
	 * @return a String describing this entry.
	 */
	public String toString() {
		return new StringBuffer().append("URL: ").append(url_)
				.append("ReasonFlags: ").append(reasonCode_)
				.append(" Issuer: ").append(issuerRFC2253Name_).toString();
	}

	protected String url_;

	protected String issuerRFC2253Name_;

	protected int reasonCode_;

	protected boolean isAlternativeDistributionPoint_;
}
