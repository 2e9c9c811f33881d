package iaik.pki.store.revocation.archive.db;

import iaik.pki.store.revocation.archive.ArchiveException;

/**
 * Raised when a database archive cannot open its connection or prepare its statements. It can be
 * caught as ArchiveException.
 */
public class DBArchiveException extends ArchiveException {

  /**
   * Constructs a database based archive exception.
   * 
   * @param theMsg
   *          the message explaining this exception.
   * @param theWrapped
   *          the wrapped exception which is the cause of this exception.
   */
  public DBArchiveException(String theMsg, Throwable theWrapped, String thePrefix) {
    super(theMsg, theWrapped, thePrefix);
  }
}
