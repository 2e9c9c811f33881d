/*
 * Checked exception of the db2 store. It adds nothing to PKIException.
 */
package iaik.pki.store.db2;

import iaik.pki.PKIException;

/**
 * Thrown by {@link DB2Store} implementations and {@link DB2StoreFactory}.
 */
public class DB2StoreException extends PKIException {

  /**
   * @param reason
   *          the error message
   * @param nested
   *          the wrapped cause, may be null
   * @param errorCode
   *          unique identifier of the error location
   */
  public DB2StoreException(String reason, Throwable nested, String errorCode) {
    super(reason, nested, errorCode);
  }

}
