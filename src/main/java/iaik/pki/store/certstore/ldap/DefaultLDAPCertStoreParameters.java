package iaik.pki.store.certstore.ldap;

import iaik.pki.GenericCertStoreParameters;

/**
 * Default implementation of the {@link LDAPCertStoreParameters} interface.
 * 
 */

public class DefaultLDAPCertStoreParameters 
        extends GenericCertStoreParameters 
        implements LDAPCertStoreParameters {
    
    /**
     * The host of the LDAP server to connect to. 
     */
    protected String host_ = null;

    /**
     * The port of the LDAP server to connect to. 
     */
    protected int port_ = 0;
    
    /**
     * The default Base DN from where to start searching for certificates.
     */    
    protected String baseDN_ = null;

	/** Protocol prefix. */
	protected final static String PROTOCOL = "ldap";
    
    /**
     * Instantiate a new instance of a {@link DefaultLDAPCertStoreParameters}
     * object with the given parameters.  
     *
	 * @param id A label which uniquely identifies a certstore. It can be
	 * 		used to retrieve a certstore from the 
	 * 		{@link iaik.pki.store.certstore.CertStorePool}.
     * @param host The host of the LDAP server to connect to.
	 * @param port The port of the LDAP server to connect to.
	 * @param baseDN The default Base DN from where to start searching for certificates.
	 * @param isReadOnly True if the certstore is read-only.
	 * @exception NullPointerException If the arguments <tt>host</tt> or
	 *        <tt>baseDN</tt> is <tt>null</tt>.
     * @exception IllegalArgumentException If argument <tt>port</tt> is less
     *    		  or equal to 0.
     */
    public DefaultLDAPCertStoreParameters(String id, String host, int port,   
            String baseDN, boolean isReadOnly) {

        super(id, isReadOnly, PROTOCOL);
        if (host == null) {
            throw new NullPointerException("Argument \"host\" must not be null.");
        }
        if (baseDN == null) {
            throw new NullPointerException("Argument \"baseDN\" must not be null.");
        }
        if (port <= 0) {
            throw new IllegalArgumentException ("Argument "
                + "\"port\" must be greater than 0");
        }

        host_ = host;
        port_ = port;
        baseDN_ = baseDN;
        isReadOnly_ = isReadOnly;
    }
    
    /**
     * @return Returns the port of the LDAP server to connect to. 
     */
    public int getPort() {
        
        return port_;
    }

    /**
     * @return Returns the host of the LDAP server to connect to. 
     */
    public String getHost() {
        
        return host_;
    }
    
    /**
     * @return Returns the default Base DN from where to start 
     *         searching for certificates.
     */
    public String getBaseDN() {
        
        return baseDN_;
    }
    
	/**
	 * Get the URI of the storage back-end for which these parameters hold.
	 * 
	 * @return java.lang.String;
	 * @exception iaik.pki.store.certstore.ldap.LDAPCertStoreException
	 * 		If the URI of the underlying certstore back-end could not be
	 * 		retrieved.
	 */
	public String getURI() throws LDAPCertStoreException {
		final StringBuffer provURL = new StringBuffer(32);
		
		provURL.append(PROTOCOL);
		provURL.append("://");
		provURL.append(host_);
		if (port_ > 0) {
			provURL.append(':');
			provURL.append(port_);
		}		
		return provURL.toString();
	}

}
