/* Stand-in for the outside toolkit: access description of an info access extension, decoded from Bouncy Castle. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/**
 * Access method and location, e.g. (ocsp, URI).
 */
public class AccessDescription {

  private final ObjectID method_;
  private final GeneralName location_;

  /** Decodes a Bouncy Castle AccessDescription. */
  public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription ad) {
    method_ = ObjectID.getObjectID(ad.getAccessMethod().getId());
    location_ = new GeneralName(ad.getAccessLocation());
  }

  /** Returns the access method, e.g. {@link ObjectID#ocsp}. */
  public ObjectID getAccessMethod() {
    return method_;
  }

  /** Returns the access location. */
  public GeneralName getAccessLocation() {
    return location_;
  }
}
