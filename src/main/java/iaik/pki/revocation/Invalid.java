/*
 * Represents an Invalid revocation status, which also records why the status is invalid: not yet
 * valid, expired or revoked. The constructor accepts only the three reason constants and throws
 * PKIRuntimeException for any other value. As a result, getInvalidReason always returns one of
 * them, and toString always appends a matching description after the base text.
 */
package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * Implementation of the "INVALID" status.
 * Guarantees {@link #getInvalidReason()} will return a simple int.<br>
 * This status would be returned when revocation status is Invalid
 * e.g. because of revoked / not valid yet / expired certificate.
 */
class Invalid extends CertificateStatus {

	/**
	 * The related certificate status is invalid because it is not valid yet.
	 */
	public final static int INVALID_REASON_NOT_VALID_YET = 1;
	
	/**
	 * The related certificate status is invalid because it is expired.
	 */
	public final static int INVALID_REASON_EXPIRED = 2;
	
	
	
	/**
	 * The related certificate status is invalid because it is revoked.
	 */
	public final static int INVALID_REASON_REVOKED = 3;
	/**
	 * Creates a new <code>Invalid</code> instance.
	 *
     * @param date the date, for which the status was checked.
     * @param invalidReason reason code of type 
     * {@link Invalid Invalid.INVALID_REASON_xxx}
	 */
	public Invalid(Date date, int invalidReason) {
		// The base constructor runs first, so a null date throws NullPointerException even when
		// the reason is valid.
		super(date);
		// Example: a reason of 0 or 4 fails all three comparisons and is refused before the field
		// is set.
		if(!(invalidReason == INVALID_REASON_REVOKED 
				|| invalidReason == INVALID_REASON_EXPIRED
				|| invalidReason == INVALID_REASON_NOT_VALID_YET
				)) {
			throw new PKIRuntimeException
				("Internal error, got invalid certificate status code", 
					null, getClass().getName()+":2");
		}
		this.invalidReason_=invalidReason;
	}

	
	/**
	 * @return "Invalid"
	 */
	public String getStatusCode() {
		// DefaultCertificateStatusChecker checks for this status code to treat the result as final
		// and stop asking further services.
		return "Invalid";
	}
	
    /**
     * Returns the reason for this being invalid.
     * @return an int, corresponding to the ones specified in this class,
     *  {@link #INVALID_REASON_NOT_VALID_YET} or
     *  {@link #INVALID_REASON_EXPIRED} or
     *  {@link #INVALID_REASON_REVOKED}
     */
    public int getInvalidReason() {
        return invalidReason_;
    }

	
    public String toString() {
    	StringBuffer sb= new StringBuffer();
        // as specified in CertificateStatus
        sb.append(super.toString());
        sb.append(", reason: ");
        // Example output for reason 2: the base text, then ", reason: certificate expired".
        switch(getInvalidReason()) {
        case INVALID_REASON_NOT_VALID_YET: sb.append("certificate not valid yet"); break;
	        case INVALID_REASON_EXPIRED: sb.append("certificate expired"); break;
	        case INVALID_REASON_REVOKED: sb.append("certificate revoked"); break;
	        }
    	return sb.toString();
    }

	/**
	 * Reason as defined here.
	 */
	protected int invalidReason_;
}
