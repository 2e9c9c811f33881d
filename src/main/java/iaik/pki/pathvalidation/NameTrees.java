/*
 * Base of the name constraint sets of path validation (RFC 5280, section 6.1.2 (g)(h)):
 * PermittedSubtrees, whose sets shrink by intersection, and ExcludedSubtrees, whose sets grow by
 * union. A set is kept per name type (directory name, URI, DNS name, IP address, RFC 822 name);
 * the subclass computes how one constraint name changes a set, and this class folds a
 * certificate's subtrees in and answers whether a name lies within the sets. Directory names are
 * kept as stacks of RDNs, the other names as lower-case strings, IP addresses as "addr/mask"; the
 * blank string ALL_NAMES stands for "all names" in a permitted set.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.util.Collection;

/**
 * Base class of the permitted and excluded name sets.
 */
abstract class NameTrees {

  /**
   * The marker for "all names" in a set.
   */
  protected static final String ALL_NAMES = " ";

  /**
   * Creates empty sets; a permitted set starts as {ALL_NAMES}, an excluded set empty.
   */
  protected NameTrees() {
    // TODO(issue 5, path validation): create the five sets, per type, and the per-type
    // "changed by the current certificate" flags.
  }

  // ---------------------------------------------------------------------------
  // the combination of one constraint name with a set, by type (done by the subclass)

  /**
   * Combines a directory name constraint with the set of directory names.
   *
   * @param constraintCollection the set so far
   * @param generalName the constraint (type directoryName)
   * @param certificateChanged true for the first constraint of this type from a new certificate
   * @return the new set
   */
  protected abstract Collection getDNResult(Collection constraintCollection,
      GeneralName generalName, boolean certificateChanged);

  /**
   * Combines a URI constraint with the set of URIs.
   *
   * @param constraintSet the set so far
   * @param constraintName the constraint (type uniformResourceIdentifier)
   * @param certificateChanged true for the first constraint of this type from a new certificate
   * @return the new set
   */
  protected abstract Collection getURIResult(Collection constraintSet,
      GeneralName constraintName, boolean certificateChanged);

  /**
   * Combines a DNS name constraint with the set of DNS names.
   *
   * @param constraintSet the set so far
   * @param constraintName the constraint (type dNSName)
   * @param certificateChanged true for the first constraint of this type from a new certificate
   * @return the new set
   */
  protected abstract Collection getDNSResult(Collection constraintSet,
      GeneralName constraintName, boolean certificateChanged);

  /**
   * Combines an IP address constraint with the set of IP addresses.
   *
   * @param constraintSet the set so far
   * @param constraintName the constraint (type iPAddress, "addr/mask")
   * @param certificateChanged true for the first constraint of this type from a new certificate
   * @return the new set
   */
  protected abstract Collection getIPResult(Collection constraintSet,
      GeneralName constraintName, boolean certificateChanged);

  /**
   * Combines an RFC 822 name constraint with the set of RFC 822 names.
   *
   * @param constraintSet the set so far
   * @param constraintName the constraint (type rfc822Name)
   * @param certificateChanged true for the first constraint of this type from a new certificate
   * @return the new set
   */
  protected abstract Collection getRFC822Result(Collection constraintSet,
      GeneralName constraintName, boolean certificateChanged);

  /**
   * Appends a readable form of one set to a buffer.
   *
   * @param prefix the name of the type
   * @param sb the buffer
   * @param nameSet the set
   * @param init the "all names" marker
   */
  protected abstract void nameSetToString(String prefix, StringBuffer sb, Collection nameSet,
      String init);

  // ---------------------------------------------------------------------------
  // helpers for the subclasses

  /**
   * Tells whether no constraint of a type has been recorded yet: the set holds only the marker
   * {@link #ALL_NAMES} (or nothing at all in an excluded set).
   *
   * @param constraints the set of one type
   * @return true if the set records no constraint yet
   */
  protected boolean emptyCheck(Collection constraints) {
    // TODO(issue 5, path validation): true iff the set holds nothing but ALL_NAMES; an empty
    // permitted set means "nothing permitted" and must not count as unconstrained.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Tells whether a host lies within a host constraint: a constraint starting with "." matches
   * every host ending with it, any other constraint only the equal host (ignoring case).
   *
   * @param host the host (lower case)
   * @param constraint the constraint (lower case)
   * @return true if the host lies within the constraint
   */
  protected boolean checkRFC822Host(String host, String constraint) {
    // TODO(issue 5, path validation): constraint.startsWith(".") ? host.endsWith(constraint)
    // : host.equalsIgnoreCase(constraint).
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Tells whether the host of a URI (or a host) lies within a URI constraint, by the rule of
   * {@link #checkRFC822Host}.
   *
   * @param uriOrHost a URI, with or without scheme, port and path, or a host
   * @param constraint the constraint (a host or ".domain")
   * @return true if the host lies within the constraint
   */
  protected boolean checkURIConstraint(String uriOrHost, String constraint) {
    // TODO(issue 5, path validation): extract the host and apply checkRFC822Host.
    throw new UnsupportedOperationException("not yet implemented");
  }

  // ---------------------------------------------------------------------------
  // the interface of the extension handlers

  /**
   * Folds the base names of one certificate's permitted (or excluded) subtrees into the sets:
   * the first name of each type gets certificateChanged true, the following ones false.
   *
   * @param names the base names of the subtrees of one NameConstraints extension
   */
  public void addSubtrees(GeneralName[] names) {
    // TODO(issue 5, path validation): dispatch each name by type to get*Result, replacing the set
    // of that type.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Tells whether a name lies within the sets of its type. A permitted set without constraints
   * of that type contains every name; an excluded set without them contains none.
   *
   * @param name a subject alternative name (or an e-mail address as rfc822Name)
   * @return true if the name lies within the set of its type
   */
  public boolean contains(GeneralName name) {
    // TODO(issue 5, path validation): per type, within by RDN prefix, host rules or IP subnet.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Tells whether a subject name lies within the directory name set.
   *
   * @param name the subject name
   * @return true if the name lies within the set (an unconstrained permitted set contains every
   *         name, an empty excluded set none)
   */
  public boolean contains(Name name) {
    // TODO(issue 5, path validation): RDN prefix match against the directory name set.
    throw new UnsupportedOperationException("not yet implemented");
  }
}
