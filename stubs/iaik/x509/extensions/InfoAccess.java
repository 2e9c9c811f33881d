/* Stand-in for the outside toolkit: info access extension base (AccessDescription list), decoded with Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Base of the info access extensions: a list of access descriptions.
 */
public abstract class InfoAccess extends V3Extension {

  private final Vector<AccessDescription> descriptions_ = new Vector<>();

  /** Enumerates the {@link AccessDescription}s in encoding order. */
  public Enumeration<AccessDescription> getAccessDescriptions() {
    return descriptions_.elements();
  }

  protected void decode(ASN1Primitive value) {
    ASN1Sequence seq = ASN1Sequence.getInstance(value);
    for (int i = 0; i < seq.size(); i++) {
      descriptions_.add(new AccessDescription(
          org.bouncycastle.asn1.x509.AccessDescription.getInstance(seq.getObjectAt(i))));
    }
  }
}
