package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * a certificate selector used to retrieve certificates from a certstore.
 * 
 */
public interface CertSelector {

  /**
   * returns the selector for this CertSelector
   * 
   * @param transactionId
   *          for logging
   * @return Object the Selector
   */
  public Object getSelector(TransactionId transactionId);

  /**
   * method that allows the holding and filtering of certificates at an application level
   * 
   * is the certificate holding the properties that the selector searches for
   * 
   * @param cert
   *          Certificate that has to be parsed if it fulfills the criteria of the selector
   * @param transactionId
   *          for logging
   * @return true if it does match else false
   */
  public boolean matches(X509Certificate cert, TransactionId transactionId);
}
