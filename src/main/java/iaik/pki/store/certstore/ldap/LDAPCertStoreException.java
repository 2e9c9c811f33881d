package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreException;

/**
 * This exception is thrown by a LDAPCertStore. The original exception
 * causing this LDAPCertStoreException may be maintained by the
 * LDAPCertStoreException, too.
 * 
 */

public class LDAPCertStoreException extends CertStoreException {


	/**
	 * Constructor for LDAPCertStoreException.
	 * 
	 * @param reason
	 *            The reason of this exception.
	 * @param wrapped
	 *            The exception which caused this LDAPCertStoreException to be
	 *            thrown, or <tt>null</tt>.
	 * @param uniqueIdentifier
	 *            exception id: Mainly a combination of the class name and
	 *            consecutive number.
	 */
	public LDAPCertStoreException (String reason, Throwable wrapped, 
			String uniqueIdentifier) {
		super (reason, wrapped, uniqueIdentifier);
	}
}
