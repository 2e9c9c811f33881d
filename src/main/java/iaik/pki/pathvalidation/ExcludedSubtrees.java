/*
 * The excluded name sets of path validation (RFC 5280, section 6.1.4 (g)(2)): each constraint
 * name is added to the set of its type (by union), unless a name already in the set covers it.
 * The sets start empty, and an empty set excludes nothing. PermittedSubtrees is the mirror image.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;

import java.util.Collection;

/**
 * The excluded subtrees.
 */
class ExcludedSubtrees extends NameTrees {

  /**
   * Creates empty excluded sets.
   */
  ExcludedSubtrees() {
  }

  /**
   * @see NameTrees#getDNResult(Collection, GeneralName, boolean)
   */
  protected Collection getDNResult(Collection constraintCollection, GeneralName generalName,
      boolean certificateChanged) {
    // TODO(issue 5, path validation): add the name as RDN stack unless covered.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see NameTrees#getURIResult(Collection, GeneralName, boolean)
   */
  protected Collection getURIResult(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    // TODO(issue 5, path validation): add the lower-cased name unless covered.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see NameTrees#getDNSResult(Collection, GeneralName, boolean)
   */
  protected Collection getDNSResult(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    // TODO(issue 5, path validation): add the lower-cased name unless covered.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see NameTrees#getIPResult(Collection, GeneralName, boolean)
   */
  protected Collection getIPResult(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    // TODO(issue 5, path validation): add "addr/mask" unless a wider net in the set covers it.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * @see NameTrees#getRFC822Result(Collection, GeneralName, boolean)
   */
  protected Collection getRFC822Result(Collection constraintSet, GeneralName constraintName,
      boolean certificateChanged) {
    // TODO(issue 5, path validation): add the lower-cased name unless covered.
    throw new UnsupportedOperationException("not yet implemented");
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
