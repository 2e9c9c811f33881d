package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;

import java.io.InputStream;

/**
 * Interface for classes that implement methods for creating PKIConfiuration objects from configuration files
 * written in formats supported by the implementing class.
 * The implementing class determines the format, it has full access to the complete input stream.
 */

public interface ConfigLoader {
  

  /**
   * The type of configuration file supported.
   */
  public String getType();

  
  /**
   * Method to read a PKIConfiguration object from an input stream.
   *
   * @param tid the TransactionID to associate with log entries
   */
  public PKIConfiguration getPKIConfiguration(TransactionId tid, InputStream in) throws ParserException;
}
