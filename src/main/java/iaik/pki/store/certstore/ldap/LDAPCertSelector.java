package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.util.Enumeration;

/**
 * <p> A selector class for an LDAP CertStore. The selector holds an LDAP filter
 * expression that is used for searching within a CertStore. The used filter
 * expression is either constructed from a subject name (certificate or just
 * name) or directly accepted as String.
 * </p>
 * 
 */

public class LDAPCertSelector extends SubjectDNCertSelector {

	/** Logging facility */
	protected static Log log_ = LogFactory.getLog ("pki");

	/**
	 * Construct a LDAPCertSelector which looks for certificates based on their
	 * subjectDN.
	 * 
	 * @param name
	 *            Only certs matching this name, according to the
	 *            {@link Name#equals}method, will match.
	 * @exception iaik.pki.store.certstore.ldap.LDAPCertStoreException
	 *            If the filter expression for the given name could not be
	 *            created.
	 * 
	 * @exception NullPointerException
	 *            If argument <tt>name</tt> is <tt>null</tt>.
	 */
	public LDAPCertSelector (final Name name) throws LDAPCertStoreException {

		super (name);
       if (name == null) {
          throw new NullPointerException ("Argument \"name\" must not be null.");
       }

		try {
			filterDN_ = getLDAPFilterString (name);
		} catch (RFC2253NameParserException e) {
			throw new LDAPCertStoreException (e.getMessage(), e, getClass ()
					.getName ());
		}
	}

	/**
	 * Construct a LDAPCertSelector which looks for certificates based on their
	 * subject name.
	 * 
	 * @param cert
	 *            Only certs matching this certificate's subject name, according
	 *            to the {@link Name#equals}method, will match.
	 * @exception iaik.pki.store.certstore.ldap.LDAPCertStoreException
	 *            If the filter expression for the subject name of the
	 *            X509Certificate could not be created (e.g the subject name of
	 *            the X509Certificate is not based on {@link Name}).
	 * @exception NullPointerException
	 *            If argument <tt>cert</tt> is <tt>null</tt>.
	 */
	public LDAPCertSelector (final X509Certificate cert)
			throws LDAPCertStoreException {
		super (cert);
		if (cert.getSubjectDN () instanceof Name) {
			try {
				filterDN_ = getLDAPFilterString (subjectDN_);
			} catch (RFC2253NameParserException e) {
				throw new LDAPCertStoreException (
					"Error while converting SubjectDN to RFC 2253 String.", e, 
					getClass().getName() + ":0");
				
			}

		} else {
			throw new LDAPCertStoreException("SubjectDN is not instance of Name", 
					null, getClass().getName() + ":1");
		}
	}

	/**
	 * Construct a LDAPCertSelector which looks for certificates based on a given
	 * LDAP filter expression in RFC 2254 String representation.
	 * 
	 * @param filter
	 *            Only certs matching this filter expression will match.
	 * 
	 * @exception NullPointerException
	 *            If argument <tt>filter</tt> is <tt>null</tt>.
	 */
	public LDAPCertSelector (final String filter)
		throws LDAPCertStoreException {
    
		if (filter == null) {
     		throw new NullPointerException ("Argument \"filter\" must not be null.");
     	}

     	this.filterDN_ = filter;
	}

	/**
	 * Generates an ldap filter String based on a {@link Name}given as the
	 * parameter. A name with a single RDN yields that RDN's filter item (see
	 * {@link #getFilterItem}), otherwise all items are combined in an AND
	 * expression.
	 * 
	 * @param name
	 *            The <em>subject name of an X509Certificate</em> as an instance
	 *            of {@link Name}.
	 * @return Java String containing the ldap filter, or <tt>null</tt> if
	 *         <tt>name</tt> is <tt>null</tt>
	 * @exception iaik.utils.RFC2253NameParserException
	 *            If the filter expression for the subject name could not be
	 *            created.
	 */
	protected static String getLDAPFilterString (final Name name)
			throws RFC2253NameParserException {
		if (name == null) {
			return null;
		}
   
		final Enumeration rdns = name.elements ();
   
		StringBuffer sb = new StringBuffer ("(&");
		boolean first = true;
       
		while (rdns.hasMoreElements ()) {
			RDN r = (RDN) rdns.nextElement ();
			if (first == true) {
				first = false;
				if (rdns.hasMoreElements () == false) {
					return getFilterItem (r);
				}
			}
    	   
			sb.append ("(");
			sb.append (getFilterItem (r));
			sb.append (")");
		}
    
		sb.append (")");
    
		return sb.toString ();
	}

	/**
	 * Returns an RDN as an LDAP filter item, e.g. "CN=Doe\, John (CA)" as
	 * "CN=Doe, John \28CA\29": the RFC 2253 escapes of the value are undone
	 * and the value is escaped as RFC 4515 asks, so that its characters match
	 * as they are.
	 * 
	 * @param rdn
	 *            The RDN.
	 * @return The filter item, without parentheses.
	 * @exception iaik.utils.RFC2253NameParserException
	 *            If the RDN cannot be converted to a String.
	 */
	protected static String getFilterItem (final RDN rdn)
			throws RFC2253NameParserException {
		final String s = rdn.getRFC2253String ();
		final int eq = s.indexOf ('=');
		final StringBuffer sb = new StringBuffer (s.substring (0, eq + 1));

		for (int i = eq + 1; i < s.length (); i++) {
			char c = s.charAt (i);
			if (c == '\\') {
				// an escaped hex pair reads the same in RFC 4515
				if (i + 2 < s.length () && Character.digit (s.charAt (i + 1), 16) >= 0
						&& Character.digit (s.charAt (i + 2), 16) >= 0) {
					sb.append (s, i, i + 3);
					i += 2;
					continue;
				}
				c = s.charAt (++i);
			}
			if (c == '*' || c == '(' || c == ')' || c == '\\' || c == 0) {
				sb.append ('\\').append (Integer.toHexString (0x100 | c).substring (1));
			} else {
				sb.append (c);
			}
		}
		return sb.toString ();
	}

	/**
	 * Get the selection criterium of this selector.
	 * 
	 * @param tid
	 *            The Id of the transaction in which the selector is called.
	 * 
	 * @return Object the selector criterium to be matched on. - A filter
	 *         expression in RFC 2254 String representation.
	 */
 	public Object getSelector (final TransactionId tid) {
		return filterDN_;
	}

	/**
	 * Get the ldap filter expression
	 * 
	 * @return String The ldap filter expression as a String
	 */
	public String getFilterString () {
		return filterDN_;
	}

	/**
	 * Indicates whether some other object is "equal to" this one. Two selectors
	 * are equal if their subject names and their filter expressions are equal.
	 * 
	 * @param obj
	 *            the reference object with which to compare.
	 */
	public boolean equals (final Object obj) {
		if (obj instanceof LDAPCertSelector) {
			LDAPCertSelector other = (LDAPCertSelector) obj;
			return (this == other)
			|| ((subjectDN_.equals (other.subjectDN_)) && (filterDN_
					.equals (other.filterDN_)));
		}
  	    return false;
	}

	protected String filterDN_;
}
