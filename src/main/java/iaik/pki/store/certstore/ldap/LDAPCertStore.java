package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * <p>
 * An implementation of {@link iaik.pki.store.certstore.CertStore}which
 * provides read-only access to a <a href="http://www.vpnc.org/ietf-pkix/rfc1777.txt">
 * LDAP v2</a> or <a href="http://www.ietf.org/rfc/rfc2251.txt">LDAP v3</a>
 * directory.
 * </p>
 * <p>
 * This implementation uses the JNDI implementation provided by Sun
 * (com.sun.jndi.ldap.LdapCtxFactory).
 * </p>
 * <p>
 * This Certstore implementation restricts itself to the ldap scheme, which can
 * be used to transport any kind of content. For more information, please refer
 * to RFC 1960, 2251, 2252, 2253. Here is a quote found in RFC 1960: <br>
 * &quot;Note that, although the ldap scheme can be used to locate anything
 * which can be named and described in the LDAP, it is typically used to locate
 * objects which are part of previously established directory service.&quot;
 * </p>
 * 
 */
public class LDAPCertStore extends AbstractCertStore implements
		CertStore{

	/** Logging facility */
	protected static Log log_ = LogFactory.getLog ("pki");

	/**
	 * Constructor which instantiates an LDAPCertStore with the specified
	 * parameters.
	 * 
	 * @param params
	 *            Parameters containing information necessary for accessing the
	 *            LDAP store backend.
	 * @exception LDAPCertStoreException
	 *            If this LDAPCertStore object cannot be constructed.
	 */
	public LDAPCertStore (final LDAPCertStoreParameters params)
			throws LDAPCertStoreException {
		if (params == null) {
			throw new NullPointerException ("Argument \"params\" must not " + "be null.");
		}

		this.params_ = params;
		env_ = new Hashtable ();

		env_.put (Context.INITIAL_CONTEXT_FACTORY, INITIAL_JNDI_CONTEXT);
		env_.put (Context.PROVIDER_URL, getURI ());
       
		// a failed connection is retried on the first search
		try {
			dirContext_ = new InitialDirContext (env_);
		} catch (NamingException e) {
			dirContext_ = null;
		}
    
	}
   
	/**
	 * Returns an array of certificates that match the specified selector. If no
	 * certificates match the selector, an empty array will be returned.
	 * 
	 * @param selector
	 *            A {@link CertSelector}used to select which
	 *            certificates should be returned. It must not be <b>null</b>.
	 * @param tid
	 *            The Id of the transaction in which this CertStore will be
	 *            used.
	 * @return An array of certificates that match the
	 *            specified selector (never <b>null </b>)
	 * @exception LDAPCertStoreException
	 *            if an exception occurs while retrieving certificates
	 */
	public X509Certificate[] getCertificates (final CertSelector selector,
			final TransactionId tid) throws LDAPCertStoreException {
    
		if (selector == null) {
			throw new NullPointerException ("Argument \"selector\" must " + "not be null.");
		}

		LDAPCertSelector ldapSelector = null;

		if (selector instanceof LDAPCertSelector) {
			ldapSelector = (LDAPCertSelector) selector;

			return searchLDAP (ldapSelector, tid);
		} else {

			Name subjectDN = null;

			try {
				subjectDN = (Name) selector.getSelector (tid);
			} catch (RuntimeException e) {

				throw new LDAPCertStoreException ("Cert selector " + "does not return a Name object", e, 
				getClass().getName() + ":1");
			}
			ldapSelector = new LDAPCertSelector (subjectDN);

			return searchLDAP (ldapSelector, tid);
		}
	}

	/**
	 * Get the Parameters which can be used to create a CertStore implementation
	 * which retrieves data from the same Certificate publishing system as this
	 * CertStore.
	 * 
	 * @return The StoreParameters.
	 */
	public CertStoreParameters getParameters () {

		return params_;
	}

	/**
	 * Tells whether this CertStore is configured as read-only.
	 * 
	 * @return <b>true </b> if this CertStore is read-only
	 */
	public boolean isReadOnly () {

		return params_.isReadOnly ();
	}

	/**
	 * Get the URI of the storage back-end for which this CertStore holds.
	 * 
	 * @return The URI as String.
	 * @exception LDAPCertStoreException
	 *                If the URI of the underlying certstore could not be
	 *                retrieved.
	 * 
	 */
	public String getURI () throws LDAPCertStoreException {

		final StringBuffer provURL = new StringBuffer (32);

		provURL.append (PROTOCOL);
		provURL.append ("://");
		provURL.append (params_.getHost ());
		provURL.append (':');
		provURL.append (params_.getPort ());
		return provURL.toString ();
	}

	/**
	 * Return the Id which uniquely identifies this {@link CertStore}. Within one
	 * {@link iaik.pki.store.certstore.CertStorePool} there can be just one CertStore
	 * with the same Id.
	 * 
	 * @return The Id of this CertStore.
	 */
	public String getUniqueID () {

		return params_.getId ();
	}

	/**
	 * Removing certificates is not supported by this CertStore; this method
	 * always throws an exception.
	 * 
	 * @param cert
	 *            Certificate to be removed.
	 * @param tid
	 *            The Id of the transaction in which this CertStore will be
	 *            used.
	 * @exception LDAPCertStoreException
	 *            Always, since only read access is supported.
	 */
	public boolean removeCertificate (final X509Certificate cert,
    	final TransactionId tid) throws LDAPCertStoreException {

		if (params_.isReadOnly ()) {

			throw new LDAPCertStoreException ("CertStore is read-only", null, 
					getClass().getName() + ":1");
		}

		throw new LDAPCertStoreException ("Cannot write to LDAP certstore: " + 
				"there is only read-only supported", null, getClass().getName() + ":2");
	}

	/**
	 * Storing certificates is not supported by this CertStore; this method
	 * always throws an exception.
	 * 
	 * @param cert
	 *            Certificate to be written.
	 * @param tid
	 *            The Id of the transaction in which this CertStore will be
	 *            used.
	 * @exception LDAPCertStoreException
	 *            Always, since only read access is supported.
	 * @exception NullPointerException
     *            If argument <tt>cert</tt> is <tt>null</tt>.
	 */
	public void storeCertificate (final X509Certificate cert,
    	final TransactionId tid) throws LDAPCertStoreException {
    
		if (cert == null) {
			throw new NullPointerException ("Argument \"cert\" must not " + "be null.");
		}
		if (params_.isReadOnly ()) {

			throw new LDAPCertStoreException ("CertStore is read-only", null, 
					getClass().getName() + ":1");
		}

		throw new LDAPCertStoreException ("Cannot write to LDAP certstore: " + 
				"there is only read-only supported", null, getClass().getName() + ":2");
	}

	/**
	 * Returns the Base DN for search operations in RFC 2253 String format
	 * 
	 * @return the baseDN as Java String
	 * 
	 * @exception LDAPCertStoreException
	 *                If the baseDN could not be retrieved.
	 */
	protected String getBaseRFC2253String () throws LDAPCertStoreException {
		return params_.getBaseDN();
	}

	/**
	 * Searches within the underlying LDAP certstore for certificates.
	 * 
	 * @return An array of certificates that match the specified selector. If no
	 *         certificates match the selector, an empty array will be returned.
	 * 
	 * @param ldapSelector
	 *            A LDAPCertSelector object used to select which certificates
	 *            should be returned. It must not be <b>null</b>.
	 * @param tid
	 *            The Id of the transaction in which this CertStore will be
	 *            used.
	 * @exception LDAPCertStoreException
	 *            If certificates could not be retrieved.
	 *
	 */

	protected synchronized X509Certificate[] searchLDAP (
		final LDAPCertSelector ldapSelector, final TransactionId tid)
		throws LDAPCertStoreException {
		X509Certificate[] resCerts = null;
	
		if (ldapSelector == null) {
			throw new NullPointerException ("Argument \"ldapSelector\" must not " + "be null.");
		}
	
		if (dirContext_ == null) {
			try {
				this.dirContext_ = new InitialDirContext (env_);
			} catch (NamingException e) {
				log_.error(tid,"LDAP service not available",e);
				throw new LDAPCertStoreException ("ldap not available", e, 
						getClass().getName() + ":5");
			}
		}
	
		final SearchControls constraints = new SearchControls ();
    
		constraints.setReturningAttributes (new String []{"userCertificate" +
			BINARY_EXTENSION, "caCertificate" + BINARY_EXTENSION});
		constraints.setSearchScope (SearchControls.SUBTREE_SCOPE);

		NamingEnumeration results = null;
		try {
  		    log_.debug(tid,"Retrieving certificates from ldap server.",null);
            log_.debug(tid,"BaseDN: " + params_.getBaseDN(), null);
			
			results = dirContext_.search (
				getBaseRFC2253String (), ldapSelector.getFilterString(),
				constraints);

			Vector searchResults = new Vector ();
  		    log_.debug(tid,"Finished query from ldap server, retrieving now...",null);
			if (results.hasMore() == true) {
				for (;results.hasMore();) {
 	 			    final SearchResult sr = (SearchResult)results.next();
				    final Attributes attrs = sr.getAttributes();
				    if (attrs == null) {
					    // No attributes
				    }
					else {
    					// Go through each attribute
				     	for (NamingEnumeration ae = attrs.getAll();
				     	ae.hasMore();) {
					      final Attribute attr = (Attribute)ae.next();
					      // Decode each value as a certificate
					      for (Enumeration vals = attr.getAll();
					      vals.hasMoreElements();) {
					      try {
						      final X509Certificate cer = new X509Certificate(
						      (byte []) vals.nextElement());
						      searchResults.addElement(cer);
			      		      } catch (CertificateException e) {
  	    					      log_.error(tid,"Error while converting received Certificate " +
  		    				      "from LDAP CertStore",e);
		    				  }
				     	      }
					    }
				    }
		        }
  			}

			log_.debug(tid,"Finished retrieving certs from server: number found: "+
				searchResults.size(), null);
			// Generate the result	
			resCerts = new X509Certificate[searchResults.size()];
			searchResults.copyInto(resCerts);

			return resCerts;
		} catch (NamingException e) {
			throw new LDAPCertStoreException ("Error while retrieving certificate from LDAP server " +
			    "due to the following reason: " +
				e.toString(), e, getClass().getName() + ":3");
		} finally {
			if (results != null) {
				try {
					results.close ();
				} catch (NamingException e) {
					// do nothing
				}
			}
		}
	}

	/** Protected class variables * */

	protected static final String INITIAL_JNDI_CONTEXT = "com.sun.jndi.ldap.LdapCtxFactory";

	// needs to be appended to the requested attribute names
	protected static final String BINARY_EXTENSION = ";binary";

	protected final static String PROTOCOL = "ldap";

	/** LDAPCertStore specific protected class variables * */

	protected DirContext dirContext_ = null;
	protected LDAPCertStoreParameters params_ = null;
	protected Hashtable env_;
}
