/* Stand-in for the outside toolkit: name constraint subtree, decoded from Bouncy Castle's GeneralSubtree. */
package iaik.asn1.structures;

/**
 * A subtree of a name constraint; only the base name is used (RFC 5280 fixes
 * minimum 0 and no maximum). An iPAddress base has the "address/mask" text form.
 */
public class GeneralSubtree {

  private final GeneralName base_;

  /** Decodes a Bouncy Castle GeneralSubtree. */
  public GeneralSubtree(org.bouncycastle.asn1.x509.GeneralSubtree st) {
    base_ = new GeneralName(st.getBase());
  }

  /** Returns the base name of the subtree. */
  public GeneralName getBase() {
    return base_;
  }
}
