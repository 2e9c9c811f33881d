/*
 * Checked exception of the trust stores. It adds nothing to PKIException.
 */
package iaik.pki.store.truststore;

import iaik.pki.PKIException;

/**
 * Thrown by {@link TrustStore} implementations and the trust store factory.
 */
public class TrustStoreException extends PKIException {

  /**
   * @param reason
   *          the error message
   * @param nested
   *          the wrapped cause, may be null
   * @param errorCode
   *          unique identifier of the error location
   */
  public TrustStoreException(String reason, Throwable nested, String errorCode) {
    super(reason, nested, errorCode);
  }

}
