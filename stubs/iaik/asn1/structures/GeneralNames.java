/* Stand-in for the outside toolkit: sequence of general names, decoded from Bouncy Castle's GeneralNames. */
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of {@link GeneralName}s.
 */
public class GeneralNames {

  private final GeneralName[] names_;

  /** Decodes a Bouncy Castle GeneralNames structure. */
  public GeneralNames(org.bouncycastle.asn1.x509.GeneralNames gns) {
    org.bouncycastle.asn1.x509.GeneralName[] in = gns.getNames();
    names_ = new GeneralName[in.length];
    for (int i = 0; i < in.length; i++) {
      names_[i] = new GeneralName(in[i]);
    }
  }

  /** Returns all names (a copy). */
  public GeneralName[] getNames() {
    return names_.clone();
  }

  /** Returns the names with the given tag number; empty array if none. */
  public GeneralName[] getNames(int type) {
    List<GeneralName> l = new ArrayList<>();
    for (GeneralName n : names_) {
      if (n.getType() == type) {
        l.add(n);
      }
    }
    return l.toArray(new GeneralName[0]);
  }

  /** The names as a list. */
  public String toString() {
    return Arrays.toString(names_);
  }
}
