/*
 * Builds and queries a tree of certificate policy nodes, where the no-argument constructor makes
 * an anyPolicy root at depth 0 and addChild hangs new nodes one level deeper. Each new node starts
 * with its own policy as its only expected policy. Callers grow the tree level by level and use
 * getNodes to fetch one level. They use pruneTree to drop branches that stop too early and
 * makeImmutable to freeze a finished subtree. Both toString variants walk the tree depth-first,
 * indenting each level further.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class represents a node in the valid_policy_tree data structure
 * defined in PKIX to keep track of certificate policies.
 */
class PolicyNodeImpl
{

  /**
   * The anyPolicy object identifier in dotted form; getAnyPolicyChildren matches node policies
   * against it with equals.
   */
  public static final String X509_ANY_POLICY_ = "2.5.29.32.0";

  /**
   * Shared unmodifiable empty set that the root uses and that getPolicyQualifiers returns in place
   * of null.
   */
  private static final Set  EMPTY_SET_ = Collections.unmodifiableSet( new HashSet() );


  private PolicyNodeImpl parent_;

  private String validPolicy_;

  private List children_;

  private Set expectedPolicies_;

  private Set policyQualifiers_;

  private boolean immutable_;

  private boolean critical_;

  /**
   * The root is 0 and each child is its parent's depth plus one; getNodes and pruneTree compare
   * against this value.
   */
  private int depth_;


  protected PolicyNodeImpl()
  {
    this.parent_ = null;
    this.validPolicy_ = X509_ANY_POLICY_;
    this.policyQualifiers_ = EMPTY_SET_;

    this.children_ = new ArrayList();

    this.expectedPolicies_ = new HashSet();
    this.expectedPolicies_.add(X509_ANY_POLICY_);

    this.critical_ = false;
    this.depth_ = 0;
  }


  /**
   * The parent must be non-null because its depth is read, so roots come only from the no-argument
   * constructor; a null qualifier set is allowed and read back as the empty set.
   */
  protected PolicyNodeImpl( PolicyNodeImpl parent, String validPolicy, Set policyQualifiers, boolean critical )
  {
    this.parent_ = parent;
    this.validPolicy_ = validPolicy;
    this.policyQualifiers_ = policyQualifiers;

    this.children_ = new ArrayList();

    this.expectedPolicies_ = new HashSet();
    this.expectedPolicies_.add( validPolicy );

    this.critical_ = critical;

    this.depth_ = parent.depth_ + 1;
  }


  public PolicyNodeImpl getParent()
  {
    return parent_;
  }


  public Iterator getChildren()
  {
    return children_.iterator();
  }


  protected PolicyNodeImpl addChild( String validPolicy, Set policyQualifiers, boolean critical )
  {
    PolicyNodeImpl child = new PolicyNodeImpl( this, validPolicy, policyQualifiers, critical );

    children_.add( child );

    return child;
  }


  protected void removeChild( PolicyNodeImpl child )
  {
    children_.remove( child );
  }


  public int getDepth()
  {
    return depth_;
  }


  public boolean isImmutable()
  {
    return immutable_;
  }


  public boolean isCritical()
  {
    return critical_;
  }


  public Set getExpectedPolicies()
  {
    return expectedPolicies_;
  }


  /**
   * Stores the given set itself, not a copy, and does not look at the immutable flag.
   */
  public void setExpectedPolicies( Set expectedPolicies )
  {
    this.expectedPolicies_ = expectedPolicies;
  }


  public Set getPolicyQualifiers()
  {
    if (policyQualifiers_ == null)
      return EMPTY_SET_;

    return policyQualifiers_;
  }


  public String getValidPolicy()
  {
    return validPolicy_;
  }


  /**
   * Wraps this node's collections in unmodifiable views, then recurses into every child before
   * setting the flag; the early return makes repeated calls on a frozen subtree a no-op.
   */
  protected void makeImmutable()
  {
    if (isImmutable())
      return;

    children_ = Collections.unmodifiableList( children_ );
    expectedPolicies_ = Collections.unmodifiableSet( expectedPolicies_ );

    if (policyQualifiers_ != null)
      policyQualifiers_ = Collections.unmodifiableSet( policyQualifiers_ );

    Iterator iterator = getChildren();

    while (iterator.hasNext())
    {
      PolicyNodeImpl next = (PolicyNodeImpl) iterator.next();

      next.makeImmutable();
    }

    immutable_ = true;
  }


  protected List getNodes( int depth )
  {
    List list = new ArrayList();

    getNodes( depth, list );

    return list;
  }


  /**
   * Depth-first search that stops descending at the first node with the requested depth, since its
   * descendants are all deeper. For root(0) with A(1) and B(2) under A, asking for depth 1 yields
   * [A]; a depth smaller than this node's yields nothing.
   */
  protected void getNodes( int depth, List list )
  {
    if (depth_ != depth)
    {
      Iterator iterator = children_.iterator();

      while (iterator.hasNext())
      {
        PolicyNodeImpl next = (PolicyNodeImpl) iterator.next();

        next.getNodes(depth, list);
      }
    }
    else
    {
      list.add( this );
    }
  }


  /**
   * Keeps nodes deeper than depth untouched and returns null for a shallower node left without
   * children, so the parent drops it through its iterator. With pruneTree(1) on root holding A(1)
   * over B(2) and a childless C(1), C is removed and A and root stay. This must run before
   * makeImmutable, because removal goes through the list's own iterator.
   */
  protected PolicyNodeImpl pruneTree( int depth )
  {
    if (depth_ > depth)
      return this;

    Iterator iterator = children_.iterator();

    while (iterator.hasNext())
    {
      PolicyNodeImpl child = (PolicyNodeImpl) iterator.next();

      child = child.pruneTree( depth );

      if (child == null)
        iterator.remove();
    }

    if (children_.isEmpty())
      return null;

    return this;
  }


  protected List getAnyPolicyChildren()
  {
    List list = new ArrayList();

    getAnyPolicyChildren( list );

    return list;
  }


  /**
   * Adds the children of every anyPolicy node in this subtree, including this node, in depth-first
   * order; the node the search starts from is never added itself.
   */
  private void getAnyPolicyChildren( List list )
  {
    if (validPolicy_.equals( X509_ANY_POLICY_ ))
      list.addAll( children_ );

    Iterator iterator = children_.iterator();

    while (iterator.hasNext())
    {
      PolicyNodeImpl next = (PolicyNodeImpl) iterator.next();

      next.getAnyPolicyChildren( list );
    }
  }


  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    String ident = "";

    toString( sb, ident );

    // Drops the "\n" written after the last node; there is always at least one line, so the length
    // is at least one.
    sb.setLength( sb.length() - 1 );

    return sb.toString();
  }


  private void toString( StringBuffer sb, String ident )
  {
    sb.append( ident );
    sb.append( "Valid policy: " );
    sb.append( validPolicy_ );
    sb.append( "\n" );

    // Each level down is indented two more spaces.
    ident = new StringBuffer( "  " ).append( ident ).toString();

    Iterator iterator = children_.iterator();

    while (iterator.hasNext())
    {
      PolicyNodeImpl child = (PolicyNodeImpl) iterator.next();

      child.toString( sb, ident );
    }
  }


  public String toStringForDebug()
  {
    StringBuffer sb = new StringBuffer();
    String ident = "";

    toStringForDebug( sb, ident );

    return sb.toString();
  }


  private void toStringForDebug( StringBuffer sb, String ident )
  {
    // Unlike toString, this rendering uses the platform line separator.
    String newLine = System.getProperty( "line.separator" );

    sb.append( ident );
    sb.append( "Valid policy: " );
    sb.append( validPolicy_ );
    sb.append( newLine );

    sb.append( ident );
    sb.append( "Policy qualifiers: " );

    // Nineteen spaces, the length of "Policy qualifiers: ", so continuation lines line up under
    // the first value.
    String padding = "                   ";

    if (policyQualifiers_ == null || policyQualifiers_.isEmpty())
    {
      sb.append( "none" );
      // Adds a separator so that the trim after the qualifier block has one to cut.
      sb.append( new StringBuffer( newLine ).append( "  " ).toString() );
    }
    else
    {
      Iterator qualifierIter = policyQualifiers_.iterator();

      while (qualifierIter.hasNext())
      {
        PolicyQualifierInfo pqi = (PolicyQualifierInfo) qualifierIter.next();

        ObjectID policyQualifierId = pqi.getPolicyQualifier();
        sb.append( new StringBuffer( "policyQualifierId: " ).append( policyQualifierId.getName() ).toString() );

        sb.append( new StringBuffer( newLine ).append( ident ).append( padding ).toString() );

        if (policyQualifierId.equals( ObjectID.id_pkix_cps ))
        {
          sb.append( new StringBuffer( "CPS URI: " ).append( pqi.getCPSuri() ).toString() );
          sb.append( new StringBuffer( newLine ).append( ident ).append( padding ).toString() );
        }
        else if (policyQualifierId.equals( ObjectID.id_pkix_unotice ))
        {
          if (pqi.getOrganization() != null)
          {
            sb.append( new StringBuffer( "organization: " ).append( pqi.getOrganization().getValue() ).toString() );
            sb.append( new StringBuffer( newLine ).append( ident ).append( padding ).toString() );
          }
          if (pqi.getNoticeNumbers() != null)
          {
            for (int i = 0; i < pqi.getNoticeNumbers().length; i++)
            {
              sb.append( new StringBuffer( "noticeNumber[" ).append( i ).append( "]: " ).append( pqi.getNoticeNumbers()[i] ).toString() );
              sb.append( new StringBuffer( newLine ).append( ident ).append( padding ).toString() );
            }
          }
          if (pqi.getExplicitText() != null)
          {
            sb.append( new StringBuffer( "displayText: " ).append( pqi.getExplicitText().getValue() ).toString() );
            sb.append( new StringBuffer( newLine ).append( ident ).append( padding ).toString() );
          }
        }
        else
        {
          sb.append( new StringBuffer( "Unknown qualifier " ).append( policyQualifierId ).toString() );
          sb.append( new StringBuffer( newLine ).append( ident ).append( padding ).toString() );
        }
      }
    }

    // Deletes from the last separator up to, but not including, the final character, then adds a
    // fresh separator. With "\n" as the separator, "none\n  " becomes "none " and then "none \n".
    sb.delete( sb.toString().lastIndexOf( newLine ), sb.length() - 1 );
    sb.append( newLine );

    sb.append( ident );
    sb.append( new StringBuffer( "critical: " ).append( critical_ ).toString() );
    sb.append( newLine );

    sb.append( ident );
    sb.append( "Expected policies: " );
    Iterator policyIter = expectedPolicies_.iterator();

    while (policyIter.hasNext())
    {
      sb.append( policyIter.next() );
      sb.append( new StringBuffer( newLine ).append( ident ).append( padding ).toString() );
    }
    // Applies the same trim to the trailing padding of the expected-policies block.
    sb.delete( sb.toString().lastIndexOf( newLine ), sb.length() - 1 );
    sb.append( newLine );

    // Children are indented four more spaces per level in this rendering.
    ident = new StringBuffer( "    " ).append( ident ).toString();

    Iterator iterator = children_.iterator();

    while (iterator.hasNext())
    {
      PolicyNodeImpl child = (PolicyNodeImpl) iterator.next();

      child.toStringForDebug( sb, ident );
    }
  }
}
