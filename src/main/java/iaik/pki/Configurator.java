/*
 * Process-wide start-up of the PKI and its table of PKI properties. init applies a logging set-up
 * and then configures the PKIFactory; it may be called again, and every SimplePKI constructor
 * does. The property table is filled by the configuration loaders (their Property entries) and
 * read by classes in their static initializers, such as DirectoryNameFormatter and
 * AbstractRevocationSourceStore, so a property only takes effect when it is set before the class
 * that reads it is loaded. The getters return the given default when a key is absent or its value
 * does not parse as a number.
 */
package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.Properties;

/**
 * Bootstrap of the PKI module and holder of the PKI properties.
 */
public class Configurator {

  // ---------------------------------------------------------------------------

  /**
   * Default log.
   */
  protected static Log log_ = LogFactory.getLog ("pki");

  /**
   * The PKI properties. Properties is a Hashtable, so single reads and writes are thread-safe.
   */
  protected static Properties properties_ = new Properties ();

  /**
   * Whether init has completed at least once.
   */
  protected static boolean configured_ = false;

  // ---------------------------------------------------------------------------

  /**
   * Not to be instantiated.
   */
  protected Configurator () {
  }

  // ---------------------------------------------------------------------------

  /**
   * Applies the logging set-up, then configures the PKI factory with the given configuration.
   * May be called repeatedly; each call replaces the configuration of the PKI factory.
   *
   * @param config the PKI configuration; must not be null
   * @param loggerConfig the logging set-up
   * @param tid the transaction id for logging, may be null
   * @throws PKIException if the PKI factory rejects the configuration
   */
  public static synchronized void init (final PKIConfiguration config,
      final DefaultLoggerConfig loggerConfig, final TransactionId tid)
      throws PKIException {
    loggerConfig.apply ();
    PKIFactory.getInstance ().configure (config, tid);
    configured_ = true;
    log_.debug (tid, "PKI initialized.", null);
  }

  /**
   * Tells whether init has completed at least once.
   *
   * @return true if the PKI has been initialized
   */
  public static synchronized boolean isConfigured () {
    return configured_;
  }

  // ---------------------------------------------------------------------------

  /**
   * Sets a PKI property.
   *
   * @param key the name of the property; must not be null
   * @param value the value
   */
  public static void setPKIProperty (final String key, final String value) {
    properties_.setProperty (key, value);
  }

  /**
   * Returns a PKI property as int.
   *
   * @param key the name of the property
   * @param defaultValue the value returned when the property is absent or not an int
   * @return the value of the property, or defaultValue
   */
  public static int getPKIPropertyAsInt (final String key, final int defaultValue) {
    final String value = properties_.getProperty (key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt (value.trim ());
    } catch (NumberFormatException e) {
      log_.warn (null, "PKI property " + key + " is not an int: " + value, null);
      return defaultValue;
    }
  }

  /**
   * Returns a PKI property as long.
   *
   * @param key the name of the property
   * @param defaultValue the value returned when the property is absent or not a long
   * @return the value of the property, or defaultValue
   */
  public static long getPKIPropertyAsLong (final String key, final long defaultValue) {
    final String value = properties_.getProperty (key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong (value.trim ());
    } catch (NumberFormatException e) {
      log_.warn (null, "PKI property " + key + " is not a long: " + value, null);
      return defaultValue;
    }
  }
}
