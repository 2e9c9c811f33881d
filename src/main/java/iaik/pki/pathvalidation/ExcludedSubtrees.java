/*
 * The excluded name sets of path validation (RFC 5280, section 6.1.4 (g)(2)): each constraint
 * name is added to the set of its type (by union), unless a name already in the set covers it.
 * The sets start empty, and an empty set excludes nothing. PermittedSubtrees is the mirror image.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.util.Collection;
import java.util.Iterator;

/**
 * The excluded subtrees.
 */
class ExcludedSubtrees extends NameTrees {

  /**
   * Creates empty excluded sets.
   */
  ExcludedSubtrees() {
    for (int i = 0; i < sets_.length; i++) {
      if (sets_[i] != null) {
        sets_[i].clear();
      }
    }
  }

  /**
   * Adds a name to a set unless an entry of the set already covers it.
   *
   * @param set the set
   * @param type the GeneralName tag
   * @param name the name as it is tested (a Name, or a lower-case string)
   * @param entry the entry to add for it
   * @return the set
   */
  private Collection add(Collection set, int type, Object name, Object entry) {
    Iterator iter = set.iterator();
    while (iter.hasNext()) {
      if (within(type, name, iter.next())) {
        return set;
      }
    }
    set.add(entry);
    return set;
  }

  /**
   * @see NameTrees#getDNResult(Collection, GeneralName, boolean)
   */
  protected Collection getDNResult(Collection constraintCollection, GeneralName generalName,
      boolean certificateChanged) {
    Name name = (Name) generalName.getName();
    return add(constraintCollection, GeneralName.directoryName, name, toStack(name));
  }

  /**
   * @see NameTrees#getURIResult(Collection, GeneralName, boolean)
   */
  protected Collection getURIResult(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    String uri = ((String) constraintName.getName()).toLowerCase();
    return add(constraintSet, GeneralName.uniformResourceIdentifier, uri, uri);
  }

  /**
   * @see NameTrees#getDNSResult(Collection, GeneralName, boolean)
   */
  protected Collection getDNSResult(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    String dns = ((String) constraintName.getName()).toLowerCase();
    return add(constraintSet, GeneralName.dNSName, dns, dns);
  }

  /**
   * @see NameTrees#getIPResult(Collection, GeneralName, boolean)
   */
  protected Collection getIPResult(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    String ip = (String) constraintName.getName();
    return add(constraintSet, GeneralName.iPAddress, ip, ip);
  }

  /**
   * @see NameTrees#getRFC822Result(Collection, GeneralName, boolean)
   */
  protected Collection getRFC822Result(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    String mail = ((String) constraintName.getName()).toLowerCase();
    return add(constraintSet, GeneralName.rfc822Name, mail, mail);
  }

  /**
   * @see NameTrees#nameSetToString(String, StringBuffer, Collection, String)
   */
  protected void nameSetToString(String prefix, StringBuffer sb, Collection nameSet, String init) {
    sb.append(prefix + ": ");
    if (nameSet == null) {
      sb.append("null");
    } else if (nameSet.isEmpty()) {
      sb.append("No name is excluded.");
    } else {
      sb.append(nameSet);
    }
    sb.append(System.getProperty("line.separator"));
  }
}
