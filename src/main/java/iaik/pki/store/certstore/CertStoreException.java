/*
 * Checked exception for certstore failures. It adds nothing to PKIException and passes the reason,
 * cause and error code straight to that constructor.
 */
package iaik.pki.store.certstore;

import iaik.pki.PKIException;

/**
 * Used by CertStore Implementations.
 * 
 */
public class CertStoreException extends PKIException {

  /**
   * @param reason
   *          the error message
   * @param nested
   *          the wrapped cause, may be null
   * @param errorCode
   *          unique identifier of the error location
   */
  public CertStoreException(String reason, Throwable nested, String errorCode) {
    super(reason, nested, errorCode);
  }

}
