/* Stand-in for the outside toolkit: ECDSA public key interface of the toolkit. */
package iaik.security.ecc.interfaces;

import java.security.PublicKey;

/**
 * An ECDSA public key.
 */
public interface ECDSAPublicKey extends PublicKey {

  /** Returns the domain parameters, or null if they are inherited. */
  Object getParameter();
}
