/*
 * A cert selector that can carry an e-mail address. The db2 cert store searches by that address
 * first when a selector implements this interface and has one.
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;

/**
 * A cert selector with an e-mail address.
 */
public interface EmailSelector {

  /**
   * Returns the e-mail address to search for.
   *
   * @param tid the transaction id for logging
   * @return the e-mail address, or null if none is set
   */
  public String getEmailAdress(TransactionId tid);

  /**
   * Sets the e-mail address to search for.
   *
   * @param mailAddress the e-mail address, or null
   */
  public void setMailAdress(String mailAddress);
}
