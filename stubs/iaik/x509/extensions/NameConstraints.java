/* Stand-in for the outside toolkit: name constraints extension (2.5.29.30), decoded with Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralSubtree;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Permitted and excluded subtrees.
 */
public class NameConstraints extends V3Extension {

  /** Extension OID 2.5.29.30. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.30");

  private GeneralSubtree[] permitted_;
  private GeneralSubtree[] excluded_;

  /** Returns the permitted subtrees, or null if absent. */
  public GeneralSubtree[] getPermittedSubtrees() {
    return permitted_ == null ? null : permitted_.clone();
  }

  /** Returns the excluded subtrees, or null if absent. */
  public GeneralSubtree[] getExcludedSubtrees() {
    return excluded_ == null ? null : excluded_.clone();
  }

  protected void decode(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.NameConstraints nc = org.bouncycastle.asn1.x509.NameConstraints.getInstance(value);
    permitted_ = convert(nc.getPermittedSubtrees());
    excluded_ = convert(nc.getExcludedSubtrees());
  }

  private static GeneralSubtree[] convert(org.bouncycastle.asn1.x509.GeneralSubtree[] in) {
    if (in == null) {
      return null;
    }
    GeneralSubtree[] out = new GeneralSubtree[in.length];
    for (int i = 0; i < in.length; i++) {
      out[i] = new GeneralSubtree(in[i]);
    }
    return out;
  }
}
