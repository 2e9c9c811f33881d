/* Stand-in for the outside toolkit: DSA public key type of the toolkit (keys from JDK/BC providers are not instances). */
package iaik.security.dsa;

/**
 * Base type for DSA public keys of the toolkit.
 */
public abstract class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

  private static final long serialVersionUID = 1L;
}
