package iaik.pki.store.certstore;

import iaik.logging.TransactionId;

/**
 * creates specific certstores for the configured properties.
 * 
 */
public interface CertStoreHandler {

  /**
   * @return the type of certstore this implementation returns.
   */
  public String getSupportedCertStoreType();

  /**
   * creates a certstore configured with the passed parameters.
   * 
   * @param params
   *          for the certstore
   * @param transactionId
   *          for logging
   * 
   * @return initialized certstore
   * @throws CertStoreException
   *           if no certstore could be initialized
   */
  public CertStore getCertStore(CertStoreParameters params, TransactionId transactionId) throws CertStoreException;

}
