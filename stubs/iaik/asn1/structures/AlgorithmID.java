/* Stand-in for the outside toolkit: digest algorithm identifier, name lookup via a small table and Bouncy Castle's digest finder. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Identifies a (digest) algorithm by OID.
 */
public class AlgorithmID {

  /** OID, JCA name, further aliases. */
  private static final String[][] DIGESTS_ = {
    {"1.3.14.3.2.26", "SHA-1", "SHA"},
    {"2.16.840.1.101.3.4.2.4", "SHA-224"},
    {"2.16.840.1.101.3.4.2.1", "SHA-256"},
    {"2.16.840.1.101.3.4.2.2", "SHA-384"},
    {"2.16.840.1.101.3.4.2.3", "SHA-512"},
    {"2.16.840.1.101.3.4.2.7", "SHA3-224"},
    {"2.16.840.1.101.3.4.2.8", "SHA3-256"},
    {"2.16.840.1.101.3.4.2.9", "SHA3-384"},
    {"2.16.840.1.101.3.4.2.10", "SHA3-512"},
    {"1.2.840.113549.2.5", "MD5"},
    {"1.2.840.113549.2.2", "MD2"},
  };

  private static final Map<String, String[]> BY_KEY_ = new HashMap<>();

  static {
    for (String[] d : DIGESTS_) {
      for (String s : d) {
        BY_KEY_.put(key(s), d);
      }
    }
  }

  private final ObjectID oid_;
  private final String jcaName_;

  private AlgorithmID(ObjectID oid, String jcaName) {
    oid_ = oid;
    jcaName_ = jcaName;
  }

  // ---------------------------------------------------------------------------

  /**
   * Returns the id for a digest name ("SHA", "SHA1", "SHA-1", "SHA-256", ...), a
   * dotted OID or a name Bouncy Castle knows; null if unknown.
   */
  public static AlgorithmID getAlgorithmID(String name) {
    if (name == null) {
      return null;
    }
    String[] d = BY_KEY_.get(key(name));
    if (d != null) {
      return new AlgorithmID(ObjectID.getObjectID(d[0]), d[1]);
    }
    try {
      AlgorithmIdentifier ai = new DefaultDigestAlgorithmIdentifierFinder().find(name);
      if (ai != null) {
        d = BY_KEY_.get(ai.getAlgorithm().getId());
        return new AlgorithmID(ObjectID.getObjectID(ai.getAlgorithm().getId()), d != null ? d[1] : null);
      }
    } catch (RuntimeException e) {
      // unknown to Bouncy Castle too
    }
    return null;
  }

  /** Returns the algorithm OID. */
  public ObjectID getAlgorithm() {
    return oid_;
  }

  /**
   * Returns a name usable with {@code MessageDigest.getInstance}, e.g. "SHA-1".
   *
   * @throws NoSuchAlgorithmException if no installed provider implements it
   */
  public String getImplementationName() throws NoSuchAlgorithmException {
    String n = jcaName_ != null ? jcaName_ : oid_.getID();
    MessageDigest.getInstance(n);
    return n;
  }

  /** Equal by OID. */
  public boolean equals(Object o) {
    return o instanceof AlgorithmID && ((AlgorithmID) o).oid_.equals(oid_);
  }

  /** Hash of the OID. */
  public int hashCode() {
    return oid_.hashCode();
  }

  /** JCA name or dotted OID. */
  public String toString() {
    return jcaName_ != null ? jcaName_ : oid_.getID();
  }

  private static String key(String s) {
    return s.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
  }
}
