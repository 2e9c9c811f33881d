/* Stand-in for the outside toolkit: digest algorithm identifier, looked up by name or OID in a small table. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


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
   * Returns the id for a digest name ("SHA", "SHA1", "SHA-1", "SHA-256", ...) or a dotted OID;
   * null for null. An unknown name gives an id without OID whose getImplementationName throws
   * NoSuchAlgorithmException.
   */
  public static AlgorithmID getAlgorithmID(String name) {
    if (name == null) {
      return null;
    }
    String[] d = BY_KEY_.get(key(name));
    return d != null ? new AlgorithmID(ObjectID.getObjectID(d[0]), d[1]) : new AlgorithmID(null, name);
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
    if (oid_ == null) {
      throw new NoSuchAlgorithmException("Unknown digest algorithm: " + jcaName_);
    }
    MessageDigest.getInstance(jcaName_);
    return jcaName_;
  }

  private static String key(String s) {
    return s.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
  }
}
