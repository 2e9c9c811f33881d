package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIProfile;
import iaik.pki.config.plain.PlainConfigLoader;
import iaik.pki.config.plain.PlainProfileLoader;
import iaik.pki.config.xml.XMLConfigLoader;
import iaik.pki.config.xml.XMLProfileLoader;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * A class for creating PKIConfiguration and PKIProfile objecst from configuration files written in various formats.
 */
public class ConfigurationFactory {
  

  /**
   * The config loaders that are available.
   */
  protected static Hashtable configLoaders_ = new Hashtable();
  
  
  /**
   * The profile loaders that are available. 
   */
  protected static Hashtable profileLoaders_ = new Hashtable();

  
  /** The instance of this factory. */
  private static ConfigurationFactory instance_ = null;
  
  
  /**
   * Constructor for the singleton factory.
   */
  protected ConfigurationFactory() {
    // The loader tables are static, so these built-ins are put in whenever an instance is built.
    // Loaders registered later under "plain" or "xml" replace them.
    registerConfigLoader(new PlainConfigLoader());
    registerConfigLoader(new XMLConfigLoader());
    registerProfileLoader(new PlainProfileLoader());
    registerProfileLoader(new XMLProfileLoader());
  }
  
  
  /**
   * Gets the instance of the configuration factory.
   */
  public static synchronized ConfigurationFactory getInstance() {
    // Lazy creation under the class lock, so only one instance is ever built.
    if (instance_ == null) {
      instance_ = new ConfigurationFactory();
    }
    return instance_;
  }
  
  
  /**
   * Static method to read a PKIConfiguration object from an input stream.
   *
   * @param tid the TransactionID to associate with log entries
   * @param type the type of the configuration file must be either PLAIN or XML
   * @param in InputStream to read the configuration from
   * @return PKIConfiguration the generated PKIConfiguration object
   * @throws ParserException if the file can not be parsed
   */
  public static synchronized PKIConfiguration getPKIConfiguration(TransactionId tid, String type, InputStream in) throws ParserException {
    if (type == null) {
      throw new NullPointerException("Type must not be null.");
    }
    // Creating the instance here registers the built-in loaders. Without it, the static lookup
    // below would find an empty table.
    if (instance_ == null) {
      instance_ = new ConfigurationFactory();
    }
    // The type must match a registered loader's getType() exactly, so "XML" does not find the
    // "xml" loader.
    ConfigLoader loader = (ConfigLoader)configLoaders_.get(type);
    if (loader == null) {
      // An unknown type raises NullPointerException, not ParserException.
      throw new NullPointerException(new StringBuffer("No ConfigLoader defined for type ").append(type).toString());
    }
    else {
      return loader.getPKIConfiguration(tid, in);
    }
  }
  
  
  /**
   * Static method to read a PKIProfile object from an input stream.
   *
   * @param tid the TransactionID to associate with log entries
   * @param type the type of the profile file must be either PLAIN or XML
   * @param in InputStream to read the profile from
   * @return PKIProfile the generated PKIProfile object
   * @throws ParserException if the file can not be parsed
   */
  public static synchronized PKIProfile getPKIProfile(TransactionId tid, String type, InputStream in) throws ParserException {
    if (type == null) {
      throw new NullPointerException("Type must not be null.");
    }
    if (instance_ == null) {
      instance_ = new ConfigurationFactory();
    }
    ProfileLoader loader = (ProfileLoader)profileLoaders_.get(type);
    if (loader == null) {
      throw new NullPointerException(new StringBuffer("No ProfileLaoder defined for type ").append(type).toString());
    }
    else {
      return loader.getPKIProfile(tid, in);
    }
  }
  
  
  /**
   * Register a ConfigLoader with this factory.
   *
   * @param loader the config loader to register
   */
  public synchronized void registerConfigLoader(ConfigLoader loader) {
    if (loader == null) {
      throw new NullPointerException("ConfigLoader must not be null.");
    }
    // Keyed by getType(), so a later loader of the same type replaces the earlier one. Hashtable
    // rejects a null type with NullPointerException.
    configLoaders_.put(loader.getType(), loader);
  }

  
  /**
   * Register a ProfileLoader with this factory.
   *
   * @param loader the profile loader to register
   */
  public synchronized void registerProfileLoader(ProfileLoader loader) {
    if (loader == null) {
      throw new NullPointerException("ProfileLoader must not be null.");
    }
    profileLoaders_.put(loader.getType(), loader);
  }

}
