package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIProfile;

import java.io.InputStream;

/**
 * Interface for classes that implement methods for creating PKIProfile objects from profile files.
 */
public interface ProfileLoader {
  
  /**
   * The type of configuration file supported.
   */
  public String getType();

  
  /**
   * Get a PKIProfile from the given InputStream. The format of the file depends on the respective
   * implementation of this interface.
   *
   * @param tid the TransactionID to associate with log entries
   * @param profileStream an InputStream to read the profile from
   * @return PKIProfile the profile created from the InputStream
   * @throws ParserException if the InputStream can not be parsed
   */
  public PKIProfile getPKIProfile(TransactionId tid, InputStream profileStream) throws ParserException;

}
