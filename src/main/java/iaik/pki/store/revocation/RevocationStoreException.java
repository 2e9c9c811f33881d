package iaik.pki.store.revocation;

import iaik.pki.PKIException;

/**
 * Exception thrown by RevocationSourceStore implementations
 * if they fail to obtain the required revocation status
 * information
 */
public class RevocationStoreException extends PKIException
{

  /**
   * Standard Constructor
   * 
   * @param reason the message
   * @param wrapped an exception, if failure is due to some
   *  exception this parameter may define the wrapped exception
   * @param uniqueIdentifier a unique identifier of the error
   */
  public RevocationStoreException(String reason, Throwable wrapped, String uniqueIdentifier) 
  {
    // The stores here pass their class name plus ":" and a number as uniqueIdentifier.
    super(reason, wrapped, uniqueIdentifier);
  }
    
}
