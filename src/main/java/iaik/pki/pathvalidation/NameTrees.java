/*
 * Base of the name constraint sets of path validation (RFC 5280, section 6.1.2 (g)(h)):
 * PermittedSubtrees, whose sets shrink by intersection, and ExcludedSubtrees, whose sets grow by
 * union. A set is kept per name type (directory name, URI, DNS name, IP address, RFC 822 name);
 * the subclass computes how one constraint name changes a set, and this class folds a
 * certificate's subtrees in and answers whether a name lies within the sets. Directory names are
 * kept as stacks of RDNs, the other names as lower-case strings, IP addresses as "addr/mask"; the
 * blank string ALL_NAMES stands for "all names" in a permitted set. Other name types are not
 * tracked (isTracked): their constraints are ignored.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralSubtree;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Base class of the permitted and excluded name sets.
 */
abstract class NameTrees {

  /**
   * The marker for "all names" in a set.
   */
  protected static final String ALL_NAMES = " ";

  /** The name types kept, as GeneralName tags. */
  private static final int[] TYPES_ = { GeneralName.rfc822Name, GeneralName.dNSName,
      GeneralName.directoryName, GeneralName.uniformResourceIdentifier, GeneralName.iPAddress };

  /** The labels of the types, for toString. */
  private static final String[] LABELS_ = { "RFC822", "DNS", "DN", "URI", "IP" };

  /** The sets, indexed by GeneralName tag. */
  protected Collection[] sets_ = new Collection[GeneralName.registeredID + 1];

  /**
   * Creates the sets as a permitted set starts: {ALL_NAMES} for each type. ExcludedSubtrees
   * empties them.
   */
  protected NameTrees() {
    for (int i = 0; i < TYPES_.length; i++) {
      Collection set = new ArrayList();
      set.add(ALL_NAMES);
      sets_[TYPES_[i]] = set;
    }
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
   * {@link #ALL_NAMES}. An empty set (nothing permitted) does not count as unconstrained.
   *
   * @param constraints the set of one type
   * @return true if the set records no constraint yet
   */
  protected boolean emptyCheck(Collection constraints) {
    return constraints.size() == 1 && constraints.contains(ALL_NAMES);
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
    if (constraint.startsWith(".")) {
      return host.endsWith(constraint);
    }
    return host.equalsIgnoreCase(constraint);
  }

  /**
   * Tells whether the host of a URI (or a host) lies within a URI constraint, by the rule of
   * {@link #checkRFC822Host}.
   *
   * @param uriOrHost a URI, with or without scheme, user, port and path, or a host
   * @param constraint the constraint (a host or ".domain")
   * @return true if the host lies within the constraint
   */
  protected boolean checkURIConstraint(String uriOrHost, String constraint) {
    String host = uriOrHost;
    int index = host.indexOf("://");
    if (index >= 0) {
      host = host.substring(index + 3);
    }
    index = indexOfAny(host, "/?#");
    if (index >= 0) {
      host = host.substring(0, index);
    }
    host = host.substring(host.lastIndexOf('@') + 1);
    if (host.startsWith("[")) {
      host = host.substring(1, Math.max(1, host.indexOf(']')));
    } else if (host.indexOf(':') >= 0) {
      host = host.substring(0, host.indexOf(':'));
    }
    return checkRFC822Host(host.toLowerCase(), constraint.toLowerCase());
  }

  /**
   * Returns the first index of any of the characters, or -1.
   */
  private static int indexOfAny(String s, String chars) {
    for (int i = 0; i < s.length(); i++) {
      if (chars.indexOf(s.charAt(i)) >= 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Makes the stack form of a directory name: pop() yields the RDNs in the order of
   * name.elements().
   *
   * @param name the name
   * @return the stack
   */
  protected static Stack toStack(Name name) {
    List rdns = new ArrayList();
    Enumeration e = name.elements();
    while (e.hasMoreElements()) {
      rdns.add(e.nextElement());
    }
    Stack stack = new Stack();
    for (int i = rdns.size() - 1; i >= 0; i--) {
      stack.push(rdns.get(i));
    }
    return stack;
  }

  /**
   * Tells whether a name lies within one entry of the set of its type.
   *
   * @param type the GeneralName tag
   * @param name a Name for directoryName, otherwise a string
   * @param entry the entry of the set: ALL_NAMES, an RDN stack or a (lower-case) string
   * @return true if the name lies within the entry
   */
  protected boolean within(int type, Object name, Object entry) {
    if (ALL_NAMES.equals(entry)) {
      return true;
    }
    switch (type) {
    case GeneralName.directoryName:
      // the stack holds the RDNs last first, so the first RDN of the subtree is at the top
      Stack stack = (Stack) entry;
      Enumeration rdns = ((Name) name).elements();
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (!rdns.hasMoreElements() || !((RDN) rdns.nextElement()).equals(stack.get(i))) {
          return false;
        }
      }
      return true;
    case GeneralName.rfc822Name:
      String mail = ((String) name).toLowerCase();
      String constraint = ((String) entry).toLowerCase();
      if (constraint.indexOf('@') >= 0) {
        return mail.equals(constraint);
      }
      return checkRFC822Host(mail.substring(mail.lastIndexOf('@') + 1), constraint);
    case GeneralName.dNSName:
      String dns = ((String) name).toLowerCase();
      String domain = ((String) entry).toLowerCase();
      if (domain.length() == 0 || dns.equals(domain)) {
        return true;
      }
      return dns.endsWith(domain.startsWith(".") ? domain : "." + domain);
    case GeneralName.uniformResourceIdentifier:
      return checkURIConstraint((String) name, (String) entry);
    case GeneralName.iPAddress:
      AbstractIpHolder address = ipHolder((String) name);
      return address.isSubordinate(ipHolder((String) entry));
    default:
      return false;
    }
  }

  /**
   * Parses an IP address text as IPv4, else as IPv6.
   */
  private static AbstractIpHolder ipHolder(String text) {
    AbstractIpHolder holder = new Ipv4Holder(text);
    if (!holder.isValidIpv4Address()) {
      holder = new Ipv6Holder(text);
    }
    return holder;
  }

  /**
   * Tells whether a name lies within the set of its type.
   *
   * @param type the GeneralName tag of a tracked type
   * @param name a Name for directoryName, otherwise a string
   * @return true if the name lies within an entry of the set
   */
  protected boolean contains(int type, Object name) {
    Iterator iter = sets_[type].iterator();
    while (iter.hasNext()) {
      if (within(type, name, iter.next())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells whether names of a type are kept in the sets (rfc822Name, dNSName, directoryName,
   * uniformResourceIdentifier, iPAddress).
   *
   * @param type the GeneralName tag
   * @return true for a tracked type
   */
  public static boolean isTracked(int type) {
    for (int i = 0; i < TYPES_.length; i++) {
      if (TYPES_[i] == type) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------------------
  // the interface of the extension handlers

  /**
   * Folds the subtrees of one certificate's permitted (or excluded) subtrees into the sets: each
   * name is combined with the set as the earlier certificates left it (certificateChanged true),
   * and the results of the names of one type are joined, so that a second name of the
   * certificate cannot widen what an earlier certificate allowed.
   *
   * @param subtrees the subtrees of one NameConstraints extension
   */
  public void addSubtrees(GeneralSubtree[] subtrees) {
    Collection[] results = new Collection[sets_.length];
    for (int i = 0; i < subtrees.length; i++) {
      GeneralName name = subtrees[i].getBase();
      int type = name.getType();
      if (!isTracked(type)) {
        continue; // name type not tracked
      }
      // a copy, down to the stacks of directory names, which the intersection changes in place
      Collection set = new ArrayList();
      for (Iterator it = sets_[type].iterator(); it.hasNext();) {
        Object element = it.next();
        set.add(element instanceof Stack ? ((Stack) element).clone() : element);
      }
      switch (type) {
      case GeneralName.directoryName:
        set = getDNResult(set, name, true);
        break;
      case GeneralName.uniformResourceIdentifier:
        set = getURIResult(set, name, true);
        break;
      case GeneralName.dNSName:
        set = getDNSResult(set, name, true);
        break;
      case GeneralName.iPAddress:
        set = getIPResult(set, name, true);
        break;
      default:
        set = getRFC822Result(set, name, true);
      }
      if (results[type] == null) {
        results[type] = set;
      } else {
        set.removeAll(results[type]);
        results[type].addAll(set);
      }
    }
    for (int type = 0; type < results.length; type++) {
      if (results[type] != null) {
        sets_[type] = results[type];
      }
    }
  }

  /**
   * Tells whether a name lies within the set of its type. A permitted set without constraints
   * of that type contains every name; an excluded set without them contains none.
   *
   * @param name a subject alternative name of a tracked type
   * @return true if the name lies within the set of its type
   */
  public boolean contains(GeneralName name) {
    return contains(name.getType(), name.getName());
  }

  /**
   * Tells whether a subject name lies within the directory name set.
   *
   * @param name the subject name
   * @return true if the name lies within the set (an unconstrained permitted set contains every
   *         name, an empty excluded set none)
   */
  public boolean contains(Name name) {
    return contains(GeneralName.directoryName, name);
  }

  /**
   * Lists the sets, one line per type.
   *
   * @return the readable form
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < TYPES_.length; i++) {
      nameSetToString(LABELS_[i], sb, sets_[TYPES_[i]], ALL_NAMES);
    }
    return sb.toString();
  }
}
