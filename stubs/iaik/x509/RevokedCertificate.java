/* Stand-in for the outside toolkit: one CRL entry, wrapping the JDK X509CRLEntry. */
package iaik.x509;

import iaik.asn1.ObjectID;

import java.util.Date;
import java.util.Set;

import java.security.cert.X509CRLEntry;

/**
 * A revoked certificate entry of a CRL.
 */
public class RevokedCertificate {

  private final X509CRLEntry entry_;

  RevokedCertificate(X509CRLEntry entry) {
    entry_ = entry;
  }

  /** Returns the decoded entry extension (e.g. ReasonCode), or null if absent. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Set<String> crit = entry_.getCriticalExtensionOIDs();
    return V3Extension.create(oid, entry_.getExtensionValue(oid.getID()),
        crit != null && crit.contains(oid.getID()));
  }

  /** Returns the revocation date. */
  public Date getRevocationDate() {
    return entry_.getRevocationDate();
  }
}
