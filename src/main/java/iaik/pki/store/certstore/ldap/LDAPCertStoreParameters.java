package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * This interface provides encapsulation and protection for the parameters passed 
 * to the constructor of the underlying CertStore implementation for an
 * LDAP CertStore. 
 * 
 * <p>
 * The parameters encapsulate the port of the ldap server, the host where the
 * ldap server is running and the base DN for searches. For more information
 * about the scheme for an ldap URI, please see the documentation of the
 * {@link LDAPCertStore}class. 
 * </p>
 * 
 * @see LDAPCertStore
 * 
 */

public interface LDAPCertStoreParameters extends CertStoreParameters {   
    
	/**
	 * Get the port of the ldap URI, which is embedded in <em>server-Part</em>.
	 * 
	 * @return int The port of the LDAP URI.
	 */
	public int getPort ();

	/**
	 * Get the host of the ldap URI, which is embedded in <em>server-Part</em>.
	 * 
	 * @return String The host of the LDAP URI
	 */
	public String getHost ();

    /**
     * @return Returns the default Base DN from where to start 
     *         searching for certificates.
     */
    public String getBaseDN();

}
