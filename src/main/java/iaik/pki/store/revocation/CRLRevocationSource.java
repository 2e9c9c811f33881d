package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;

/**
 * A revocation source for CRLs.
 *  
 */
public interface CRLRevocationSource extends RevocationSource
{

  /**
   * Gets the underlying CRL wrapped by this CRLverificationSource.
   * @return the underlying CRL wrapped by this CRLverificationSource.
   */
  public X509CRL getCRL();

  /**
   * Sets the CRL contained in this RevocationSource.
   * @param aCRL The CRL to set.
   * @param tid transaction id
   * @throws RevocationStoreException if CRL-stored method fails
   */
  public void setCRL( X509CRL aCRL, TransactionId tid ) throws RevocationStoreException;
    
} // interface CRLRevocationSource
