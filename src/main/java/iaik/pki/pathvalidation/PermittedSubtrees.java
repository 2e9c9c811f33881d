package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 * This class computes the resulting set for permitted names.
 * Each name type has its own resulting set semantics.
 */
class PermittedSubtrees extends NameTrees {

    /**
     * The logger.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * Gets the resulting set for DirectoryNames.
     * This method uses the name constraint algorithm to compute
     * the resulting set.
     *
     * @param constraintCollection the collection that holds the already
     *                             processed permitted subtree names.
     * @param generalName the permitted name
     * @param certificateChanged a flag that indicates whether the tree has
     *                           already changed
     */
    protected Collection getDNResult(Collection constraintCollection, GeneralName generalName, boolean certificateChanged) {
        Name name = (Name) generalName.getName();

        // An empty directory name restricts nothing, so the collection is returned unchanged.
        if (name.isEmpty()) {
            // no restriction
            return constraintCollection;
        }

        // With no constraint set yet, the name becomes the only permitted subtree; clearing first
        // drops whatever marker emptyCheck accepted as empty.
        if (emptyCheck(constraintCollection)) {
            constraintCollection.clear();
            // no name contraints where yet set
            // in this case set the current constraint as constraint
            Enumeration rdns = name.elements();
            // Enumerations don't let you iterate backwards
            // so need to shove everything in a list
            List tmpList = new ArrayList();

            // The stack is filled last RDN first, so the first RDN of the name ends on top and
            // pop() yields RDNs in the order name.elements() gives them.
            Stack tmpStack = new Stack();
            while (rdns.hasMoreElements()) {
                tmpList.add(rdns.nextElement());
            }

            // Walking the list backwards from its end pushes the last RDN first; for RDNs a, b, c
            // the pushes are c, b, a and pop() returns a.
            ListIterator listIter = tmpList.listIterator(tmpList.size());
            while (listIter.hasPrevious()) {
                tmpStack.push(listIter.previous());
            }
            constraintCollection.add(tmpStack);
            // done
            return constraintCollection;
        }

        // Without an intervening certificate the new subtree is only added next to the existing
        // ones, not intersected with them.
        if (!certificateChanged) {
            // In case of multiple constraints of the types rfc822Name, dNSName, or URI without
            // any intervening intermediate certificates that change the current permitted subtree,
            // the intersection of such constraints is the most recent constraint in the list.

            // add the constraints to the permitted subtrees
            Enumeration rdns = name.elements();
            // Enumerations don't let you iterate backwards
            // so need to shove everything in a list
            Stack tmpList = new Stack();

            Stack tmpStack = new Stack();
            while (rdns.hasMoreElements()) {
                tmpList.add(rdns.nextElement());
            }

            // Same reversed push as in the empty case, so every stored stack pops its RDNs in name
            // order.
            ListIterator listIter = tmpList.listIterator(tmpList.size());
            while (listIter.hasPrevious()) {
                tmpStack.push(listIter.previous());
            }
            constraintCollection.add(tmpStack);
            // done
            return constraintCollection;
        }

        // name constraints already set
        // intersect a new directory name constraint with the already existing ones
        constraintCollection = intersectDNConstraints(constraintCollection, generalName);
        return constraintCollection;
    }

    /**
     * Intersects a directory name with a set of constraints.
     *
     * @param constraintCollection The collection
     * @param generalName The directory name constraint
     * @return The intersection (may be the empty set if no intersection exists)
     */
    private Collection intersectDNConstraints(Collection constraintCollection, GeneralName generalName) {
        Name name = (Name) generalName.getName();

        Iterator colIter = constraintCollection.iterator();

        Stack curStack;

        // first check if the new name is already a member of
        // the permitted subtree
        while (colIter.hasNext()) {
            curStack = (Stack) colIter.next();

            // This compares a Stack with a Name, so it holds only if the Name implementation
            // treats a Stack as equal; otherwise the loop never returns early.
            if (curStack.equals(name)) {
                Collection returnCollection = new Stack();
                returnCollection.add(name);
                return returnCollection;
            }
        }

        // follwing rfc2459 we assume to be not a member, so
        // compute intersection

        // the intersection of two permitted subtrees will be either
        // indentical to the lowest edge node in one subtree if this
        // node is within the second subtree; the edge node will be an
        // ancestor of the other edge node which is immediately below
        // the intersection. The intersection of two permitted
        // subtrees will otherwise be null (no names are not
        // permitted).

        // there exist dirnames that don't have the same root
        // continue to compute the intersection
        colIter = constraintCollection.iterator();

        // The recursive call changes each stored stack in place, so entries that survive keep
        // their narrowed content without being re-added.
        while (colIter.hasNext()) {
            curStack = (Stack) colIter.next();

            // The returned stack is the one tested for emptiness; an empty result means no
            // intersection and the entry is removed through the iterator.
            curStack = intersectDNConstraints(curStack, name);
            if (curStack.empty()) {
                // this set has no intersection therefore
                // this entry has to be deleted
                colIter.remove();
            }
        }

        return constraintCollection;
    }

    /**
     * Computes if two directory names intersect.
     * If the subtree <code>treeStack</code> is an ancestor of
     * <code>certName</code>, this method returns the name of
     * <code>certName</code> as the intersection of both.
     *
     * @param treeStack The subtree
     * @param certName The certificate name we check against
     * @return The name that is resulting from the intersection
     */
    private Stack intersectDNConstraints(Stack treeStack, Name certName) {

        // The comparison below pops treeStack, so the clone is the only way to restore it when the
        // stored constraint is the more specific one.
        Stack originalStack = (Stack) treeStack.clone();
        boolean partialMatch = false;
        boolean replaceNameOnStack = false;
        int nameCounter = 0;
        // Taken before popping; together with nameCounter it decides whether the stack or the name
        // was longer.
        int stackCounter = treeStack.size();

        // check whether the two names have the same root
        // get each RDN of the certificate name
        Enumeration names = certName.elements();
        while (names.hasMoreElements()) {
            nameCounter++;
            // Once the stack is exhausted while RDNs remain, the name lies below the stored
            // subtree, so the name replaces it.
            if (!treeStack.empty()) {
                RDN stackRdn = (RDN) treeStack.pop();
                RDN nameRdn = (RDN) names.nextElement();

                // Any differing RDN at the same depth means disjoint subtrees; the stack is
                // cleared so the caller removes the entry.
                if (nameRdn.equals(stackRdn)) {
                    partialMatch |= true;
                } else {
                    // the currently anaylzed subtree constraint
                    // doesn't match
                    treeStack.clear();
                    return treeStack;
                }
            } else {
                // empty, i.e. restricts nothing.
                // replace constraint on stack with actual name
                replaceNameOnStack |= true;
                // The break leaves nameCounter one past the matched RDNs, so nameCounter >
                // stackCounter in this case; for a 3-RDN stack and a 4-RDN name it ends as 4
                // against 3.
                break;
            }
        }

        // Either we
        // - have perfect match (partial match, nothing left on stack and nothing left in Enumeration)
        // - the name on the stack is a specialized version of restricted name (partial match, still elements on stack -> keep stack)
        // - the name is a specialized version of the name no the stack (partial match, but only part of the name is on the stack -> replace stack with name)
        if (partialMatch && nameCounter <= stackCounter) {
            // Not everything from the stack was processed (not all RDN elements checked), or
            // stack and name are equal: the constraint on the stack is at least as specialized as
            // the name. Therefore we keep the stack unchanged, restoring in place what the
            // comparison popped.
            treeStack.clear();
            treeStack.addAll(originalStack);
        } else if (partialMatch && nameCounter > stackCounter) {
            // The certificate name had more RDN elements than the Stack.
            // Therefore stack can't be exactly matched, we replace the stack with the certificate name
            replaceNameOnStack |= true;
        }

        // Rebuilds the stack from the full certificate name with the first RDN on top, as in
        // getDNResult.
        if (replaceNameOnStack) {
            // nothing left on stack, i.e. subtree certificate restricts less than name constraint
            treeStack.clear();
            names = certName.elements();
            List tmpList = new ArrayList();
            while (names.hasMoreElements()) {
                tmpList.add(names.nextElement());
            }
            ListIterator listIter = tmpList.listIterator(tmpList.size());
            while (listIter.hasPrevious()) {
                treeStack.push(listIter.previous());
            }
        }

        return treeStack;
    }

    /**
     * Gets the resulting set for a set subtrees of URI names.
     * This method uses the name constraint algorithm to compute
     * the resulting set.
     *
     * @param constraintSet the set of type <code>NameTrees</code> that
     *                      holds the already processed permitted subtree names.
     * @param constraintName the permitted name string
     * @param certificateChanged a flag that indicates whether the tree has
     *                    already changed
     */
    protected Collection getURIResult(Collection constraintSet, GeneralName constraintName, boolean certificateChanged) {

        String uri = (String) constraintName.getName();
        uri = uri.toLowerCase();

        // The first URI constraint is stored as it is; the empty and blank checks below are
        // skipped for it.
        if (emptyCheck(constraintSet)) {
            constraintSet.clear();
            // RFC 3280 4.2.1.11 "When a constraint is applied to the same principal in
            // consecutive certificates, the resulting permitted subtree at that
            // principal is the intersection of the previous subtree with the
            // current constraint".
            // Hence, we start out with a permitted name subtree consisting only of the first constraint
            constraintSet.add(uri);
            return constraintSet;
        }

        // A blank string restricts nothing, while the exact empty string clears the set so no URI
        // is permitted; the order of the two checks matters for that split.
        if (StringUtil.isAnEmptyString(uri)) { // Restricts nothing
            return constraintSet;
        } else if (uri.equals("")) { // Restricts everything
            constraintSet.clear();
            return constraintSet;
        }

        if (!certificateChanged) {
            // RFC 3280 4.2.1.11 "When a constraint is applied to the same principal in
            // consecutive certificates, the resulting permitted subtree at that
            // principal is the intersection of the previous subtree with the
            // current constraint".
            constraintSet.add(uri);
        } else {
            // The previous constraint may have changed because of an intermediate certificate
            // we have to aggregate all already present constraints with the new constraint
            constraintSet = intersectURIConstraints(constraintSet, uri);
        }

        return constraintSet;
    }

    /**
     * Intersect the uri constraints
     *
     * @param constraintSet The collection of existing constraints
     * @param uri The new constraint
     * @return The resulting collection with intersected constraints
     */
    private Collection intersectURIConstraints(Collection constraintSet, String uri) {

        Iterator colIter = constraintSet.iterator();

        String str;

        // first check if the new name is already a member of
        // the permitted subtree
        while (colIter.hasNext()) {
            str = (String) colIter.next();

            // An equal entry is the whole intersection: the set keeps only this URI.
            if (str.equals(uri)) {
                constraintSet.clear();
                constraintSet.add(uri);
                return constraintSet;
            }
        }

        // Follwing RFC 3280 4.2.1.11 "When the set of permitted URIs is
        // defined, the intersection of permitted subtrees is an URI which would
        // be in every base "

        colIter = constraintSet.iterator();
        Collection copyConstraintSet = new Stack();

        String resultString;

        // Not contained -> intersect with all existing stuff
        while (colIter.hasNext()) {
            str = (String) colIter.next();
            resultString = intersectURIConstraints(str, uri);

            // Each old entry is removed while its intersection goes to a new collection, so
            // constraintSet ends empty and only the copy is returned.
            colIter.remove();

            // An empty string from the pairwise intersection means no overlap, so that subtree is
            // dropped.
            if (!resultString.equals("")) {
                // only the intersection remains permitted
                copyConstraintSet.add(resultString);
            }
        }

        return copyConstraintSet;
    }

    /**
     * Intersects two URIs. The algorithm is largly taken from RFC 3280:
     * A URI name may be a partial URI, but it MUST include a fully
     * qualified host name.  The constraint is satisfied if the
     * specified host name matches the host name in the certificate
     * subject alternative name.  In order to specify a particular
     * host, a complete host name is specified.  In order to specify
     * a domain, a single label followed by a period is used.  In
     * order to specify a subdomain, a leading period is used.  As
     * an example,
     * <p>
     * http://ldap.example.com/cn=george,o=test,c=us
     * <p>
     * would match the permitted subtree:
     * <p>
     * ldap.example.com
     * <p>
     * While an example.com permitted subtree would specify the
     * universe of hosts in the example.com domain:
     * <p>
     * example.com
     * <p>
     * A leading period like .example.com would specify any domain
     * below example.com and would satisfy the constraint:
     * <p>
     * ldap.east.example.com
     * ldap.example.com
     * <p>
     * In this case, split the uri at the third '/' behind the host part.
     *
     * @param treeConst The tree constraint
     * @param certConst The certificate constraint
     * @return The name from the input that represents the intersection
     */
    private String intersectURIConstraints(String treeConst, String certConst) {
        // save it because we have to return it again...
        String originalTreeConst = treeConst;
        String originalCertConst = certConst;

        String[] bothConst = new String[]{treeConst, certConst};

        // get the domain name part including the leading period (e.g. ".example.com") and the path
        for(int i=0; i < bothConst.length; i++) {
            // cut the path information from the constraints
            String curString = bothConst[i];

            // we are using a boolean as we can have multiple '/' characters in the path
            // so a simple indexOf() would not work
            boolean dotOccured = false;
            for (int ii=0; ii < curString.length(); ii++) {
                if (curString.charAt(ii) == '.') {
                    // we assume a host name containing a dot -> no path switch anymore
                    dotOccured = true;
                }
                // if there was a dot -> now it is the proper path
                if ((dotOccured) && (curString.charAt(ii) == '/')) {
                    bothConst[i] = curString.substring(0, ii);
                    break;
                }
            }
        }

        treeConst = bothConst[0];
        certConst = bothConst[1];

        // URLs are not case sensitive
        // we already converted as lowercase

        // it is allowed to specify a constraint e.g. with a trailing '/',
        // remove it
        if (treeConst.charAt(treeConst.length() - 1) == '/') {
            treeConst = treeConst.substring(0, treeConst.length() - 1);
        }

        // if one of the constraints is a subdomain
        // remove it and check if the other subdomain matches the subdomain
        if (treeConst.length() > certConst.length()) {
            if (treeConst.startsWith(".") && treeConst.endsWith(certConst)) {
                return originalTreeConst;
            }
        } else if (treeConst.length() < certConst.length()) {
            if (certConst.startsWith(".") && certConst.endsWith(treeConst)) {
                return originalCertConst;
            }
        }

        // if we are here there is not more granular match
        // lets check for the host name: a host within the other constraint is the intersection
        if (checkURIConstraint(certConst, treeConst)) {
            return certConst;
        } else if (checkURIConstraint(treeConst, certConst)) {
            return treeConst;
        } else {
            return "";
        }
    }

    /**
     * Gets the resulting set for a set subtrees that just
     * contain one DNS name.
     * This method uses the name constraint algorithm to compute
     * the resulting set.
     *
     * @param constraintSet the set of type <code>NameTrees</code> that
     *                      holds the already processed permitted subtree names.
     * @param constraintName the permitted name string
     * @param certificateChanged a flag that indicates whether the tree has
     *                    already changed
     */
    protected Collection getDNSResult(Collection constraintSet, GeneralName constraintName, boolean certificateChanged) {
        // DNS names are lowered before comparison and storage so all stored constraints compare in
        // one case.
        String dns = (String) constraintName.getName();

        dns = dns.toLowerCase();

        if (emptyCheck(constraintSet)) {
            constraintSet.clear();
            // RFC 3280 4.2.1.11 "When a constraint is applied to the same principal in
            // consecutive certificates, the resulting permitted subtree at that
            // principal is the intersection of the previous subtree with the
            // current constraint".
            constraintSet.add(dns);
            return constraintSet;
        }

        if (StringUtil.isAnEmptyString(dns)) { // Restricts nothing
            return constraintSet;
        } else if (dns.equals("")) { // Restricts everything
            constraintSet.clear();
            return constraintSet;
        }

        if (!certificateChanged) {
            // RFC 3280 4.2.1.11 "When a constraint is applied to the same principal in
            // consecutive certificates, the resulting permitted subtree at that
            // principal is the intersection of the previous subtree with the
            // current constraint".
            constraintSet.add(dns);
        } else {
            // The previous constraint may have changed because of an intermediate certificate
            // we have to aggregate all already present constraints with the new constraint
            constraintSet = intersectDNSConstraints(constraintSet, dns);
        }

        return constraintSet;
    }

    /**
     * Intersect the DNS constraints
     *
     * @param constraintSet The collection of existing constraints
     * @param dns The new constraint
     * @return The resulting collection with intersected constraints
     */
    private Collection intersectDNSConstraints(Collection constraintSet, String dns) {
        // if this set is already a member in the stack return this value
        Iterator colIter = constraintSet.iterator();

        String str;

        // first check if the new name is already a member of
        // the permitted subtree
        while (colIter.hasNext()) {
            str = (String) colIter.next();
            // An exact match collapses the whole set to this single name; all other entries are
            // dropped.
            if (str.equals(dns)) {
                Stack returnSet = new Stack();
                returnSet.push(dns);
                return returnSet;
            }
        }

        // not already contained in prmitted subtree, check names
        // subtrees in domain system are defined as per RFC 822
        // To clarify, a domain name represents the intersection of the set of
        // rfc822 names legal for that domain and the set of all possible
        // rfc822 names

        // intersect the new constraint with every existing subtree
        colIter = constraintSet.iterator();
        Stack resultSet = new Stack();

        while (colIter.hasNext()) {
            str = (String) colIter.next();

            // compute the intersection
            if (checkRFC822Host(dns, str)) {
                if (!resultSet.contains(dns)) {
                    resultSet.push(dns);
                }
            } else if (checkRFC822Host(str, dns)) {
                if (!resultSet.contains(str)) {
                    resultSet.push(str);
                }
            }
            // otherwise these names do not intersect and the
            // subtree is no longer permitted
        }

        return resultSet;
    }

    /**
     * Gets the resulting set for the a set of subtrees that contain only one
     * IP address as the restricted name.
     *
     * @param constraintSet the set that holds the already processed
     *                      permitted subtree names.
     * @param constraintName the permitted IP address
     * @param certificateChanged a flag that indicates whether the tree has
     *                           already changed
     */
    protected Collection getIPResult(Collection constraintSet, GeneralName constraintName, boolean certificateChanged) {
        // Unlike DNS and URI names, IP strings are not lower-cased before comparison.
        String ip = (String) constraintName.getName();

        if (emptyCheck(constraintSet)) {
            constraintSet.clear();
            // RFC 3280 4.2.1.11 "When a constraint is applied to the same principal in
            // consecutive certificates, the resulting permitted subtree at that
            // principal is the intersection of the previous subtree with the
            // current constraint".
            constraintSet.add(ip);
            return constraintSet;
        }

        if (StringUtil.isAnEmptyString(ip)) { // Restricts nothing
            return constraintSet;
        } else if (ip.equals("")) { // Restricts everything
            constraintSet.clear();
            return constraintSet;
        }

        if (!certificateChanged) {
            // RFC 3280 4.2.1.11 "When a constraint is applied to the same principal in
            // consecutive certificates, the resulting permitted subtree at that
            // principal is the intersection of the previous subtree with the
            // current constraint".
            constraintSet.add(ip);
        } else {
            // The previous constraint may have changed because of an intermediate certificate
            // we have to aggregate all already present constraints with the new constraint
            constraintSet = intersectIPConstraints(constraintSet, ip);
        }

        return constraintSet;
    }

    /**
     * Gets the resulting set for the a set of subtrees that contain only one
     * RFC 822 name as the restricted name.
     *
     * @param constraintSet the set that holds the already processed
     *                      permitted subtree names.
     * @param constraintName the permitted RFC 822 name
     * @param certificateChanged a flag that indicates whether the tree has
     *                           already changed
     */
    protected Collection getRFC822Result(Collection constraintSet, GeneralName constraintName, boolean certificateChanged) {
        // A new set is always returned; when constraintSet is empty the result is empty too, so a
        // first RFC 822 constraint is never recorded here.
        Set tmpSet = new HashSet();
        String certConst = (String) constraintName.getName();
        // email has always to be case ignored
        certConst = certConst.toLowerCase();

        if (!constraintSet.isEmpty()) {
            Iterator constraintIter = constraintSet.iterator();
            while (constraintIter.hasNext()) {
                // the name can be null if constraints cannot be merged
                String constraint = null;
                // The intersection result is collected only when the tree changed; in the other
                // branch constraint stays null and both names are added directly.
                if (certificateChanged) {
                    // The previous constraint may have changed because of an intermediate certificate
                    // we have to aggregate all already present constraints with the new constraint
                    constraint = intersectRFC822Constraints(certConst, (String) constraintIter.next());
                } else {
                    // RFC 3280 4.2.1.11 "When a constraint is applied to the same principal in
                    // consecutive certificates, the resulting permitted subtree at that
                    // principal is the intersection of the previous subtree with the
                    // current constraint".
                    tmpSet.add(constraintIter.next());
                    // The new name is added on every pass, and the HashSet keeps it once.
                    tmpSet.add(certConst);
                }
                if (constraint != null) {
                    tmpSet.add(constraint);
                }
            }

            return tmpSet;
        } else {
            return tmpSet;
        }
    }

    /**
     * Intersect the IP constraints
     *
     * @param constraintSet The collection of existing constraints
     * @param ip The new constraint
     * @return The resulting collection with intersected constraints
     */
    private Collection intersectIPConstraints(Collection constraintSet, String ip) {
        Iterator colIter = constraintSet.iterator();

        String str;

        // first check if the new name is already a member of
        // the permitted subtree
        while (colIter.hasNext()) {
            str = (String) colIter.next();

            if (str.equals(ip)) {
                // An equal entry is the whole intersection: the set keeps only this range.
                constraintSet.clear();
                constraintSet.add(ip);
                return constraintSet;
            }
        }

        colIter = constraintSet.iterator();
        Collection copyConstraintSet = new Stack();

        String resultString;

        // Not contained -> intersect with all existing stuff
        while (colIter.hasNext()) {
            str = (String) colIter.next();
            // Unlike the URI case, nothing is removed from constraintSet; only the copy holding
            // non-null intersections is returned.
            resultString = intersectIPConstraints(str, ip);

            if (resultString != null) {
                // only the intersection remains permitted
                copyConstraintSet.add(resultString);
            }
        }

        return copyConstraintSet;
    }

    /**
     * This method checks if the two specified IP addresses intersect.
     * This is the case, if one IP address is a subordinate of the other.
     * Both IP addresses must be of the same type and must have the same number of bytes.
     * To clarify by example, if two addresses are 192.168.76.12/255.255.255.0 and 192.168.76.25/255.255.255.0
     * they intersect, since 192.168.76.25/255.255.255.0 is a subordinate of 192.168.76.12/255.255.255.0
     * (whereas, for the two addresses 192.168.76.12/255.255.255.0 and 192.168.70.52/255.255.255.0 the intersection is empty,
     * since no address is a subordiante of the other).
     * In the case of the two addresses 192.168.76.34/255.255.255.255 and 192.168.76.43/255.255.255.255,
     * the intersection is the empty set, because all addresses except of 192.168.76.34 and 192.168.76.43 are excluded.
     *
     * @param treeConst the one IP address to intersect
     * @param certConst the other ip address to intersect
     * @return the smallest permitted subnet of treeConst and certConst or the empty set (null)
     */
    private String intersectIPConstraints(String treeConst, String certConst) {
        // A string that does not parse as IPv4 is treated as IPv6; both holders must have the same
        // type for the comparisons to make sense.
        AbstractIpHolder treeIpHolder = new Ipv4Holder(treeConst);
        if (! treeIpHolder.isValidIpv4Address()) {
            treeIpHolder = new Ipv6Holder(treeConst);
        }
        AbstractIpHolder certIpHolder = new Ipv4Holder(certConst);
        if (! certIpHolder.isValidIpv4Address()) {
            certIpHolder = new Ipv6Holder(certConst);
        }
        // Equal masks intersect only when the addresses are equal, since two different subnets of
        // the same size do not overlap.
        if (treeIpHolder.isSubnetMaskEqual(certIpHolder)) {
            if (treeIpHolder.isIpEqual(certIpHolder)) {
                return treeConst;
            } else {
                return null;
            }
        }
        // With equal addresses the first differing mask word decides; the larger mask is the
        // narrower subnet and is returned as the intersection.
        if (treeIpHolder.isIpEqual(certIpHolder)) {
            long[] tree = treeIpHolder.getSubnetmaskAsLongRepresentation();
            long[] cert = certIpHolder.getSubnetmaskAsLongRepresentation();
            for (int i=0; i < tree.length; i++) {
                if (tree[i] > cert[i]) {
                    return treeConst;
                } else if (tree[i] < cert[i]) {
                    return certConst;
                }
            }
        }
        if (treeIpHolder.isSubordinate(certIpHolder)) {
            return treeConst;
        } else if (certIpHolder.isSubordinate(treeIpHolder)) {
            return certConst;
        } else {
            return null;
        }
    }

    /**
     * Gets the intersection of two RFC 822 names.
     * <p>
     * This method uses the following algorithm to compute
     * the intersection:
     * <ul>
     * <li>if treeConst is equal to " " then return certConst</li>
     * <li>if certConst is equal to " " then return treeConst</li>
     * <li>if certConst is equal to treeConst then return certConst</li>
     * <li>if certConst contains a '@' sign then certConst contains also
     * a mailbox name. If treeConst contains no mailbox name, parse the host
     * of certConst and check if it intersects with treeConst; if so return certConst</li>
     * <li>if treeConst contains a mailbox, parse its host and check if it
     * intersects with certConst; if so return treeConst</li>
     * <li>if certConst is a subdomain of treeConst return certConst</li>
     * <li>if treeConst is a subdomain of certConst return treeConst</li>
     * <li>otherwise return null</li>
     * </ul>
     *
     * @param certConst the first name to compute the intersection
     * @param treeConst the second name to compute the intersection
     * @return the name that represents the intersection. The intersection
     *         may be a specialized version of one of the two names or null
     *         if the two names don't intersect.
     * @see #getRFC822Result
     */
    private String intersectRFC822Constraints(String certConst, String treeConst) {
        String host = null;
        String intersect = null;
        // mail constraints are case insensitive, values are already lower case when coming in

        if (treeConst.equals(" ")) {
            intersect = certConst;
        } else if (certConst.equals(" ")) {
            intersect = treeConst;
        } else if (certConst.equals(treeConst)) {
            intersect = certConst;
        } else if (certConst.indexOf('@') != -1) {
            // certConst contains a '@'
            if (treeConst.indexOf('@') == -1) {
                // treeConst contains no '@', parse host of certConst and
                // check if this host intersects with treeConst
                host = certConst.substring(certConst.indexOf('@') + 1);
                if (checkRFC822Host(host, treeConst)) {
                    intersect = certConst;
                }
                // if treeConst also has a '@' and is not equal
                // to certConst, there is no intersection
            }
        } else if (treeConst.indexOf('@') != -1) {
            // treeConst contains a '@', certConst does not
            intersect = null;
            host = treeConst.substring(treeConst.indexOf('@') + 1);
            if (checkRFC822Host(host, certConst)) {
                intersect = treeConst;
            }
        } else if (treeConst.startsWith(".") && certConst.endsWith(treeConst)) {
            // certConst is a subdomain of treeConst
            intersect = certConst;
        } else if (certConst.startsWith(".") && treeConst.endsWith(certConst)) {
            // otherwise treeConst is a subdomain of certConst
            intersect = treeConst;
        }

        return intersect;
    }

    /**
     * This method represents the set of specified
     * permitted names as a string and appends this string to the
     * specified string buffer.
     *
     * @param prefix the prefix of the string representation, e.g. the
     *               name type (such as URL or DNS).
     * @param sb a string buffer which will hold a string representation
     *           of the specified name set
     * @param nameSet the set of permitted names (or the name that must NOT be permitted).
     *                NOTE: this is not a collection of subtree constraints
     * @param init this value represents an empty name which means, that no
     *             name is permitted or that all names are permitted
     */
    protected void nameSetToString(String prefix, StringBuffer sb, Collection nameSet, String init) {
        sb.append(prefix + ": ");
        // A null set, an empty set (no name permitted) and a set containing init (all permitted)
        // are reported apart; only otherwise is the set listed.
        if (nameSet == null) {
            sb.append("null");
        } else if (nameSet.isEmpty()) {
            sb.append("No name is permitted.");
        } else if (nameSet.contains(init)) {
            sb.append("All names are permitted.");
        } else {
            sb.append(nameSet);
        }
        sb.append(System.getProperty("line.separator"));
    }

}
