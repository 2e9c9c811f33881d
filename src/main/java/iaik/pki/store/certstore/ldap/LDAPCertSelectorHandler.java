package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertSelectorHandler;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.x509.X509Certificate;

/**
 * An implementation of CertSelectorHandler for the LDAP Scheme. (scheme ==
 * "ldap:")
 */

public class LDAPCertSelectorHandler implements CertSelectorHandler {

  // inherit JavaDoc
  public SubjectDNCertSelector getCertSelector (
    final X509Certificate cert) throws CertStoreException {

    return new LDAPCertSelector (cert);
  }

  // inherit JavaDoc
  public SubjectDNCertSelector getCertSelector (final Name name)
    throws CertStoreException {

    return new LDAPCertSelector (name);
  }

  // inherit JavaDoc
  public String getSupportedType () {

    return "ldap";
  }

}
