package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.Configurator;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.utils.UtilsException;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper class for calculating directory names in a transparent way.
 * 
 */
public class DirectoryNameFormatter {

  /**
   * The logger to use.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The instance of the DirectoryNameFormatter.
   */
  protected static DirectoryNameFormatter instance_ = new DirectoryNameFormatter();

  /**
   * The cache to use.
   */
  protected static Cache cache_;

  /**
   * The default sizes of cache and in-memory cache.
   */
  public final static int CACHE_SIZE = 10, CACH_IN_MEMORY_SIZE = 0;

  /**
   * The key to get the cache size from the PKI properties.
   */
  public final static String CACHE_KEY = "DirectoryNameFormatter.CacheSize";

  /**
   * The key to get the in-memory cache size from the PKI properties.
   */
  public final static String IN_MEMORY_KEY = "DirectoryNameFormatter.InMemoryCacheSize";

  /**
   * Cache size.
   */
  protected static int cacheSize_ = Configurator.getPKIPropertyAsInt(
      CACHE_KEY, CACHE_SIZE);

  /**
   * In-memory cache size for the cache.
   */
  protected static int inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(
      IN_MEMORY_KEY, CACH_IN_MEMORY_SIZE);

  /**
   * The SHA checksum calculator.
   */
  protected static MessageDigest md_;

  static {
    try {
      md_ = MessageDigest.getInstance("SHA-1");

      // Sizes come from the PKI properties, defaulting to 10 and 0. If the cache cannot be
      // created, cache_ stays null and getDirectoryName computes every name without caching.
      cache_ = CacheFactory.getInstance(false, cacheSize_,
          inMemoryCacheSize_);
    } catch (UtilsException ue) {
      log_.error(null, "Can't instatiate cache", ue);
    } catch (NoSuchAlgorithmException nsae) {
      log_.error(null, "Can't instatiate md", nsae);
    }
  }

  /**
   * C'tor. Protected because this class is implemented as singleton.
   */
  protected DirectoryNameFormatter() {
  }

  /**
   * Returns the instance of the {@link DirectoryNameFormatter}.
   * 
   * @return the instance of the {@link DirectoryNameFormatter}.
   */
  public static DirectoryNameFormatter getInstance() {
    // One shared instance, created when the class is loaded.
    return DirectoryNameFormatter.instance_;
  }

  /**
   * Creates a directory name based on the subject DN: the SHA-1 hash of the
   * encoded name as hex.
   * 
   * @param subjectDNI
   *          the subject DN as Name.
   * @return a directory name based on the subject DN.
   * @throws RFC2253NameParserException
   *           if conversion to string representation fails.
   */
  protected String makeDirectoryName(Name subjectDNI)
      throws RFC2253NameParserException {
    // The name is the hex SHA-1 of the encoded Name, 20 bytes giving 40 characters. Names with
    // equal encodings share a directory; names that look alike but encode differently do not.
    byte[] sha;
    // The digest is shared by all threads.
    synchronized (DirectoryNameFormatter.md_) {
      sha = DirectoryNameFormatter.md_.digest(subjectDNI.getEncoded());
    }

    return Util.toString(sha, 0, sha.length, "");
  }

  /**
   * Returns the directory name of the given subjectDN. It is not checked if
   * the subjectDN is already an entry in the certstore. The directory name is
   * simply calculated and returned.
   * 
   * @param subjectDNI
   *          The Name to calculate the directory name from.
   * @return the directory name of the given subjectDN.
   * @throws RFC2253NameParserException
   *           if conversion to string representation fails.
   */
  public String getDirectoryName(Name subjectDNI)
      throws RFC2253NameParserException {
    String ret = null;

    // A null name is rejected before the cache is consulted.
    if (subjectDNI == null) {
      throw new NullPointerException("name mustn't be null");
    }

    // first look into the cache
    if (DirectoryNameFormatter.cache_ != null) {
      // Cache hits depend on Name's equals and hashCode, since the Name object itself is the key.
      ret = (String) DirectoryNameFormatter.cache_.getFromCache(subjectDNI);

      // if no cached entry exists, create and cache it
      if (ret == null) {
        ret = makeDirectoryName(subjectDNI);
        // Each computed name is stored, so a repeated subject is hashed only once while it stays
        // cached.
        DirectoryNameFormatter.cache_.addToCache(subjectDNI, ret);
      }
    } else {
      ret = makeDirectoryName(subjectDNI);
    }

    return ret;
  }
}
