/*
 * Checked exception of the cert info store, for instance when a certificate cannot be read or
 * no writeable store is configured. It adds nothing to PKIException.
 */
package iaik.pki.store.certinfo;

import iaik.pki.PKIException;

/**
 * Thrown by {@link CertInfoStore} and {@link CertInfo} implementations.
 */
public class CertInfoStoreException extends PKIException {

  /**
   * @param reason
   *          the error message
   * @param nested
   *          the wrapped cause, may be null
   * @param errorCode
   *          unique identifier of the error location
   */
  public CertInfoStoreException(String reason, Throwable nested, String errorCode) {
    super(reason, nested, errorCode);
  }

}
