package iaik.pki.store.revocation.archive;

import iaik.pki.store.revocation.RevocationStoreException;

/**
 * Base exception for archive failures. The callers shown pass the raising class name plus a
 * numeric suffix as the prefix.
 */
public class ArchiveException extends RevocationStoreException {

  /**
   * Constructs an Archive Exception.
   * 
   * @param theMsg
   *          the message explaining this exception.
   * @param theWrapped
   * @param thePrefix
   */
  public ArchiveException(String theMsg, Throwable theWrapped, String thePrefix) {
    super(theMsg, theWrapped, thePrefix);
  }
}
